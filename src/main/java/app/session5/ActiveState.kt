package app.session5

data class ActiveState(val localSessionId: String) : SessionKey() {
    override fun sessionId(): String = localSessionId

    override fun toString(): String = "Active(session=$localSessionId)"
}
