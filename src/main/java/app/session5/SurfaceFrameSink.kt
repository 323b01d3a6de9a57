package app.session5

import android.view.Surface
import java.util.concurrent.atomic.AtomicReference

/** Holds the newest frame for the encoder and draws each frame's bitmap onto [captureSurface]. */
class SurfaceFrameSink(
    val repository: Any?,
    val telemetry: TelemetryCounters,
    val captureSurface: Surface
) : StateHolder2 {
    private val current = AtomicReference<FramePacket?>(null)

    override fun setCurrent(frame: FramePacket?) {
        current.set(frame)
        val bitmap = frame?.bitmap ?: return
        if (bitmap.isRecycled || !captureSurface.isValid) return
        val canvas = captureSurface.lockCanvas(null)
        try {
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        } finally {
            captureSurface.unlockCanvasAndPost(canvas)
        }
    }

    override fun getState(): FramePacket? = current.get()

    override fun awaitState(continuation: hd.f_2?): Any? = current.get()

    override fun reset() {
        current.set(null)
    }

    /** Takes the held frame out of the sink. */
    suspend fun flush(): FramePacket? = current.getAndSet(null)
}
