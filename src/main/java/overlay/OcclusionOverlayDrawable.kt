package overlay

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.uxcam.screenshot.capture.SlotCache
import java.lang.ref.WeakReference

/**
 * Overlay drawable that OcclusionManager.attachOverlay adds to a decor view; FrameCaptureController
 * keeps one per decor view and arms it (table, writer, active) for the next frame.
 */
class OcclusionOverlayDrawable(val target: OcclusionOverlayDelegate) : Drawable() {

    var decorViewRef: WeakReference<ViewGroup>? = null
    var resultTable: androidx.appcompat.app.i? = null
    var writer: SlotCache.Writer? = null
    @Volatile
    var active = false
    var stableFrames = 0

    /** attachOverlay sets the bounds before layout (0x0); each pre-draw follows the decor view's size. */
    val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        val decor = decorViewRef?.get()
        if (decor != null && (bounds.width() != decor.width || bounds.height() != decor.height)) {
            setBounds(0, 0, decor.width, decor.height)
        }
        true
    }

    /** Detaches from the decor view's overlay and pre-draw listeners and drops the frame state. */
    fun release() {
        active = false
        resultTable = null
        writer = null
        decorViewRef?.get()?.let { decor ->
            decor.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            decor.overlay.remove(this)
        }
        decorViewRef = null
    }

    override fun draw(canvas: Canvas) {}

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSPARENT
}
