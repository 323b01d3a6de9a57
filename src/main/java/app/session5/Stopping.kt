package app.session5

// Session is being stopped
data class Stopping(
    val session: SessionContext
) : SessionStatus() {
    /**
     * Prints only the session id rather than the whole context.
     */
    override fun toString(): String = "Stopping(session=${session.localSessionId})"
}
