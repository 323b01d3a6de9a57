/*
 * Holds occlusion data gathered at one moment: per-root rectangles plus optional Compose, scroll
 * and WebView data. capturedAtMs defaults to SystemClock.uptimeMillis() at construction.
 */
package com.uxcam.screenshot.capture

import android.os.SystemClock

/** Snapshot of occlusion data. */
data class OcclusionSnapshot(
    val roots: List<OcclusionRootSnapshot>,
    val composeRects: List<ComposeRectSnapshot>? = null,
    val capturedAtMs: Long = SystemClock.uptimeMillis(),
    val scrollSnapshot: ScrollSnapshot? = null,
    val webViewRects: List<WebViewRectSnapshot>? = null,
    /** Content area size. */
    val contentWidth: Float = 0f,
    val contentHeight: Float = 0f,
) {
    /**
     * copy keeps the existing capturedAtMs instead of re-reading the clock, so the copy keeps the
     * original capture time.
     */
    fun withWebViewRects(webViewRects: List<WebViewRectSnapshot>?): OcclusionSnapshot =
        copy(webViewRects=webViewRects)
}
