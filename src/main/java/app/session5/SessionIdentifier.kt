package app.session5

/**
 * How a cancel reaches a session: offline (queued), before its service started, while active, by
 * joining a stop already running, or not at all.
 */
sealed class SessionIdentifier {
    abstract val localSessionId: String
    open val backendSessionId: String? get() = null

    data class OfflineSession(
        override val localSessionId: String,
        override val backendSessionId: String?
    ) : SessionIdentifier()

    data class PreServiceSession(
        override val localSessionId: String,
        val isVerifying: Boolean,
        override val backendSessionId: String?
    ) : SessionIdentifier()

    data class ActiveSession(
        override val localSessionId: String,
        override val backendSessionId: String?,
        val sessionContext: SessionContext
    ) : SessionIdentifier()

    data class AlreadyCancelled(override val localSessionId: String) : SessionIdentifier()
}
