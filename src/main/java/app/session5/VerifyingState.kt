/*
 * A SessionKey state holding a local session id, which sessionId returns.
 */
package app.session5

data class VerifyingState(val localSessionId: String) : SessionKey() {
    override fun sessionId(): String = localSessionId

    override fun toString(): String = "Verifying(session=$localSessionId)"
}
