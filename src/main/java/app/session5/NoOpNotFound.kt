package app.session5

internal data class NoOpNotFound(
    internal val localSessionId: String
) : CancelOutcome() {
    override fun backendSessionId(): String? = null
    override fun localSessionId(): String = localSessionId

    /**
     * Uses only localSessionId, matching the single constructor property that equals compares.
     */
    override fun hashCode(): Int = localSessionId.hashCode() * 31

    override fun toString(): String =
        "NoOpNotFound(localSessionId=$localSessionId, backendSessionId=null)"
}
