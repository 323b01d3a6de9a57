/*
 * Carries one captured frame with its bitmap, capture timings, screen context and occlusion data.
 * capturedScreenName defaults to the primary screen's name, and only the processing and encoding
 * timestamps are mutable, both starting null.
 */
package app.session5

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicLong

data class FramePacket(
    val frameId: Long,
    @JvmField val bitmap: Bitmap?,
    val rotation: Int,
    val orientation: Int,
    val monotonicCaptureNs: Long,
    val wallClockMs: Long,
    @JvmField val captureTimeRelativeMs: Long,
    val screenContext: ScreenContext,
    val capturedScreenName: String = screenContext.primaryScreen.name,
    val state: CaptureState,
    var processingTimestampNs: Long? = null,
    var encodingTimestampNs: Long? = null,
    @JvmField val captureMethod: String,
    val captureDurationMs: Long,
    val returnToPool: ((Bitmap) -> Unit)?,
    val occlusionContext: OcclusionContext? = null,
    val occlusionConfirmed: Boolean = false
    ) {

    companion object {
        /**
         * Shared by all packets; AtomicLong keeps concurrent increments from colliding.
         */
        val frameIdCounter = AtomicLong(0L)
        val poolIdCounter = AtomicLong(0L)

        val defaultSource: (Bitmap) -> Unit = BitmapConsumer
    }
}
