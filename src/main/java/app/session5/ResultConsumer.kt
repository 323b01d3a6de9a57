package app.session5

/**
 * Function wrapper that forwards each controller (null: none) to the given ResultCallback3.
 */
internal class ResultConsumer(private val handler: ResultCallback3) : (ScreenVideoController?) -> Unit {
    /**
     * Adapts ResultCallback3 so that it can be passed wherever a function type is expected.
     */
    override fun invoke(controller: ScreenVideoController?) {
        handler.onResult(controller)
    }
}
