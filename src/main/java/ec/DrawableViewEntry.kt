package ec

import android.graphics.Rect
import android.view.View
import android.view.WindowManager

/**
 * One window root: its root view, its frame on screen and the window's layout params.
 */
data class DrawableViewEntry(
    val view: View,
    val bounds: Rect,
    val layoutParams: WindowManager.LayoutParams,
)
