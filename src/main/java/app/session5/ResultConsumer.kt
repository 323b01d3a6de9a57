package app.session5

/**
 * Function wrapper that forwards each controller to the given ResultCallback2.
 */
internal class ResultConsumer(private val handler: ResultCallback2) : (VideoViewController) -> Unit {
    /**
     * Adapts ResultCallback2 so that it can be passed wherever a function type is expected.
     */
    override fun invoke(controller: VideoViewController) {
        handler.onResult(controller)
    }
}
