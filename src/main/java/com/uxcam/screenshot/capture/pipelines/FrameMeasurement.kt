package com.uxcam.screenshot.capture.pipelines

import com.uxcam.screenshot.capture.OcclusionSnapshot
import com.uxcam.screenshot.capture.ScrollPosition
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import kotlinx.coroutines.Deferred

/**
 * What was measured on the frame before a PixelCopy: the occlusion snapshot, scroll positions by
 * root and view id, the time since the capture started, each view's scrollable ancestors, and the
 * WebView rects still being read.
 */
data class FrameMeasurement(
    val snapshot: OcclusionSnapshot?,
    val beforeScrollPositions: Map<Int, Map<Int, ScrollPosition>>,
    val measuredAtMs: Long,
    val ancestryByViewId: Map<Int, List<Int>>,
    val webViewDeferred: Deferred<List<WebViewRectSnapshot>?>? = null,
)
