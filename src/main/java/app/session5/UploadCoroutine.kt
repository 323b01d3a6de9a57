package app.session5

class UploadCoroutine(
    val config: SessionStopper,
    val immediate: Boolean,
    val allowRetry: Boolean,
    val options: BooleanEventListener,
) {
    private val sessionId: String = ""

    /**
     * Passes null as the second argument; every other argument comes from this instance's fields.
     */
    public suspend operator fun invoke() {
        RecordingUtils.executeWithDefaults(config, null, immediate, sessionId, allowRetry, options)
    }
}
