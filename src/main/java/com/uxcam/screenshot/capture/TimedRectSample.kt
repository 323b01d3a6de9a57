package com.uxcam.screenshot.capture

import android.graphics.RectF

/**
 * One reading of a WebView's sensitive rects, with the scroll offset and time it was taken at.
 */
data class TimedRectSample(
    val rects: List<RectF>,
    val scrollX: Int,
    val scrollY: Int,
    val timestampMs: Long
)
