package windows

import android.graphics.Rect
import android.view.View
import android.view.WindowManager

/**
 * One window's root view with its frame on screen and its layout params.
 */
data class WindowRoot(
    val view: View,
    val bounds: Rect,
    val layoutParams: WindowManager.LayoutParams
)
