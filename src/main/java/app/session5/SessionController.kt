/*
 * Captures a frame from the repository on the IO dispatcher and returns it, counting a skipped
 * frame whenever capture gives null.
 */
package app.session5

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import app.util.MediaWrapper

internal class SessionController(
  private val repository: ScreenCaptureManager,
  private val client: MediaWrapper,
  config: FramePipelineConfig,
  private val counters: TelemetryCounters
) {
  private val dispatcher = Dispatchers.IO
  private val buffer = Mutex()

  /**
   * Suspends the caller while the capture runs on IO, then resumes on the caller's original
   * context.
   */
  suspend fun fetchSession(): FramePacket? {
    val frame = withContext(dispatcher) {
      repository.captureFrame(client)
    }
    if (frame == null) {
      // Nothing was captured: count it as a skipped frame
      counters.skippedFrames.incrementAndGet()
      counters.skippedFrames.get()
      return null
    }
    return frame
  }
}
