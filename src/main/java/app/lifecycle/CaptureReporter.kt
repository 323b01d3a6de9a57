package app.lifecycle

import android.util.Log
import com.uxcam.screenshot.capture.CaptureMethod
import com.uxcam.screenaction.log.Verbose

/**
 * Logger of the capture pipeline.
 */
class CaptureReporter {

    fun logCaptureFailure(method: CaptureMethod, e: Exception) {
        reportFailure(method, e)
    }

    fun log(tag: Verbose.LogTag, level: Verbose.LogLevel, message: String, e: Throwable? = null) {
        Verbose.logInternal(if (e == null) message else "$message: $e", level, tag)
    }

    fun logBlur(details: String) {
        log(Verbose.LogTag.OCCLUSION, Verbose.LogLevel.DEBUG, "blur: $details")
    }

    companion object {
        @JvmStatic
        fun reportFailure(method: CaptureMethod, e: Throwable) {
            Log.w("UXCam", "Capture failed ($method): ${e.message}", e)
        }
    }
}
