/*
 * Holds one WebView's rectangles, scroll offsets, capture time and samples. asFallback returns a
 * copy marked as fallback.
 */
package com.uxcam.screenshot.capture

import android.graphics.RectF

data class WebViewRectSnapshot(
    val webViewId: Int,
    val rects: List<RectF>,
    val url: String?,
    val scrollX: Int,
    val scrollY: Int,
    val capturedAtMs: Long,
    val isFallback: Boolean,
    val samples: List<TimedRectSample>,
) {
    fun asFallback(): WebViewRectSnapshot = copy(isFallback = true)
}
