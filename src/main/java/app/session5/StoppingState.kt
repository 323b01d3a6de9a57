package app.session5

data class StoppingState(val localSessionId: String, val reason: StopReason) : SessionKey() {
    override fun sessionId(): String = localSessionId

    override fun toString(): String = "Stopping(session=$localSessionId, reason=$reason)"
}
