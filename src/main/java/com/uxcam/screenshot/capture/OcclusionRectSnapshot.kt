package com.uxcam.screenshot.capture

import android.graphics.RectF

/**
 * One rect to occlude: the view's identity hash, its rect in window and in screen coordinates,
 * where it came from and the view's class name.
 */
data class OcclusionRectSnapshot(
    val viewId: Int,
    val localRect: RectF,
    val globalRect: RectF,
    val source: String,
    val viewClassName: String
)
