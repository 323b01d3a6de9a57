/*
 * SessionIdentifier with only a local id: backendSessionId() always returns null, and hashCode is
 * the id's hash times 31.
 */
package app.session5

internal data class NoOpNotFound(
    override val localSessionId: String
) : SessionIdentifier() {
    fun backendSessionId(): String? = null
    fun localSessionId(): String = localSessionId

    override fun hashCode(): Int = localSessionId.hashCode() * 31

    override fun toString(): String =
        "NoOpNotFound(localSessionId=$localSessionId, backendSessionId=null)"
}
