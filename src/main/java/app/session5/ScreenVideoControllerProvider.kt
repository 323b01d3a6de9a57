/*
 * Factory that returns a new ScreenVideoController on every call, plus an atomic companion slot
 * for one provider instance.
 */
package app.session5

class ScreenVideoControllerProvider : () -> ScreenVideoController{
    companion object {
        /** The shared provider (RecordingUtils.sharedControllerProvider). */
        @JvmField
        val INSTANCE_HOLDER = java.util.concurrent.atomic.AtomicReference<ScreenVideoControllerProvider?>()
    }

    override fun invoke(): ScreenVideoController {
        return ScreenVideoController()
    }
}
