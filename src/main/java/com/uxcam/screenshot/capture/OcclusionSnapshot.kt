package com.uxcam.screenshot.capture

import android.os.SystemClock
import ec.DrawableViewEntry

/** Snapshot of occlusion data. */
internal data class OcclusionSnapshot(
    val roots: List<Pair<DrawableViewEntry, List<OccludedRect>>>,
    val composeRects: List<OccludedRect>? = null,
    val capturedAtMs: Long = SystemClock.uptimeMillis(),
    val scrollSnapshot: ScrollSnapshot? = null,
    val webViewRects: List<OccludedRect>? = null,
    /** Content area size. */
    val contentWidth: Float = 0f,
    val contentHeight: Float = 0f,
) {
    /**
     * Returns a new snapshot with only webViewRects replaced. capturedAtMs keeps the original
     * capture time, not the time of the copy.
     */
    fun withWebViewRects(webViewRects: List<OccludedRect>): OcclusionSnapshot =
        copy(webViewRects=webViewRects)
}
