package app.capture

import app.session5.FramePacket
import app.session5.StateHolder2
import java.util.concurrent.atomic.AtomicReference

/** Holds the newest captured bitmap frame of [width] x [height] for the encoder. */
class BitmapFrameSource(val width: Int, val height: Int) : StateHolder2 {
    private val current = AtomicReference<FramePacket?>(null)

    /** Frames skipped while paused, capture attempts and timed-out captures (see FrameCaptureLog). */
    @JvmField
    var pausedFramesSkipped = 0L
    @JvmField
    var captureCount = 0L
    @JvmField
    var timeoutCount = 0L

    override fun setCurrent(frame: FramePacket?) = current.set(frame)

    override fun getState(): FramePacket? = current.get()

    override fun awaitState(continuation: hd.f_2?): Any? = current.get()

    override fun reset() = current.set(null)

    /** The session's frame job (ScreenCaptureManager through SessionController); null: frames come only through [setCurrent]. */
    @Volatile
    internal var frameJob: app.session5.SessionController? = null

    /** Captures the current screen into this source; a dropped frame keeps the last one. */
    internal suspend fun capture() {
        val job = frameJob ?: return
        captureCount++
        job.fetchSession()?.let { setCurrent(it) }
    }
}
