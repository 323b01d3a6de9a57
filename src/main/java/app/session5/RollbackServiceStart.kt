package app.session5

/**
 * Stop plans besides StopService and NoOpSession: tear down the service of a stale session, or
 * stop a session that never got past verification.
 */
data class RollbackServiceStart(val session: SessionContext) : Describable() {
    override fun describe(): String = session.localSessionId
}

data class CancelVerification(val localSessionId: String) : Describable() {
    override fun describe(): String = localSessionId
}
