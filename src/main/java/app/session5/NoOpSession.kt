/*
 * Wraps a local session id with a success flag that defaults to false; describe returns only the
 * id.
 */
package app.session5

internal data class NoOpSession(
    val localSessionId: String,
    val success: Boolean = false,
) : Describable() {
    override fun describe(): String = localSessionId

    override fun toString(): String = "NoOp(localSessionId=$localSessionId, success=$success)"
}
