package app.session5

data class SessionSuccess(
    val sessionContext: SessionContext,
    /**
     * Timestamp in milliseconds, taken when this result is created.
     */
    val startedAt: Long = System.currentTimeMillis(),
    val trigger: RecordingStart
) : BaseRequest() {
    /**
     * Prints the name Success rather than the data class's default SessionSuccess.
     */
    override fun toString(): String =
        "Success(sessionContext=$sessionContext, startedAt=$startedAt, trigger=$trigger)"
}
