package support

import android.view.View

/**
 * Decides whether overlay windows are left out of a captured frame.
 */
object OverlayPolicy {
    /** Overlays are skipped when the captured view has no window. */
    @JvmStatic
    fun shouldSkipOverlays(view: View): Boolean = !view.isAttachedToWindow
}
