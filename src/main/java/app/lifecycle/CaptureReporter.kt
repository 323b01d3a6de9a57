package app.lifecycle

import android.util.Log
import com.uxcam.screenshot.capture.CaptureMethod

/**
 * Logger of the capture pipeline.
 */
class CaptureReporter {

    fun logCaptureFailure(method: CaptureMethod, e: Exception) {
        reportFailure(method, e)
    }

    companion object {
        @JvmStatic
        fun reportFailure(method: CaptureMethod, e: Throwable) {
            Log.w("UXCam", "Capture failed ($method): ${e.message}", e)
        }
    }
}
