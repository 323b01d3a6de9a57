package app.session5

import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Captures a frame under the surface lock and encodes it; counts a skipped frame when nothing is captured.
internal suspend fun persistCapture(surface: CaptureSurface): FramePacket? {
    // The lock is held through both capture and encoding, so two persist calls on the same surface
    // never overlap.
    surface.captureLock.withLock {
        val capturer = surface.capturer
        // Capture runs on the background dispatcher while the lock is still held.
        val frame = withContext(capturer.dispatchers.background) { capturer.captureAndStoreFrame() }
        return if (frame == null) {
            surface.frameStats.skippedFrames.incrementAndGet()
            surface.frameStats.skippedFrames.get()
            null
        } else {
            surface.encoder.encode(frame)
        }
    }
}
