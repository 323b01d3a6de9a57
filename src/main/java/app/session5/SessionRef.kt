package app.session5

/**
 * Pairs a local session id with its optional backend id, state and stop reason.
 */
data class SessionRef(
    val localSessionId: String,
    val backendSessionId: String?,
    val state: SessionKey,
    val stopReason: JobState?,
) {
    /** The session's folder under the storage root is named by its local id. */
    fun directoryPath(): String = localSessionId
}
