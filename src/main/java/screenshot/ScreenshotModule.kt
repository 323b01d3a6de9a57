package screenshot

import android.graphics.Rect
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.uxcam.screenshot.capture.FrameCaptureController
import com.uxcam.screenshot.capture.FrameCaptureRequest

/** Process-wide screenshot module: hands out the keyboard detector used when masking frames. */
class ScreenshotModule {
    private val keyboardDetector = KeyboardDetector()

    fun keyboardDetector(): KeyboardDetector = keyboardDetector

    /** The capturer frames are masked with now: the marker-occlusion controller, once built. */
    internal fun currentCapturer(): FrameCaptureController? = occlusion.OcclusionManager.getInstance().markerOcclusion

    /** Finds the soft keyboard of a capture: its window frames and the IME inset height. */
    class KeyboardDetector {
        /** Frames of the input-method windows among the request's window roots. */
        fun keyboardRects(request: FrameCaptureRequest): List<Rect> =
            request.viewRoots
                .filter {
                    it.layoutParams.type == WindowManager.LayoutParams.TYPE_INPUT_METHOD ||
                        it.layoutParams.type == WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG
                }
                .map { Rect(it.bounds) }

        /** Height of the IME inset of the activity's decor view; 0 when no keyboard shows. */
        fun keyboardHeight(request: FrameCaptureRequest): Int {
            val insets = ViewCompat.getRootWindowInsets(request.activity.window.decorView) ?: return 0
            return insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        }
    }

    companion object {
        @JvmStatic
        val instance: ScreenshotModule = ScreenshotModule()
    }
}
