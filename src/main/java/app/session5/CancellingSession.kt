/*
 * A stopping status for a session being cancelled; its text form shows only the session id.
 */
package app.session5

internal data class CancellingSession(val sessionId: String, val sessionContext: SessionContext?) :
    StoppingStatus() {
    override fun toString(): String = "Cancelling(session=$sessionId)"
}
