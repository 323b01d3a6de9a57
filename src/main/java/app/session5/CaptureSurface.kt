package app.session5

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex

/**
 * A capture target that persistCapture works on: its [capturer], the [encoder] of captured frames,
 * the skipped-frame counters and the lock that keeps capture and encoding of one surface serial.
 */
internal class CaptureSurface(
    val capturer: Capturer,
    val encoder: Encoder,
    val frameStats: TelemetryCounters,
) {
    val captureLock = Mutex()

    /** [background]: where capture runs. */
    class Dispatchers(val background: CoroutineDispatcher)

    interface Capturer {
        val dispatchers: Dispatchers

        /** The captured frame, or null when nothing was captured. */
        suspend fun captureAndStoreFrame(): FramePacket?
    }

    fun interface Encoder {
        fun encode(frame: FramePacket): FramePacket?
    }
}
