package com.uxcam.screenshot.capture

data class WebViewRectSnapshot(
    val webViewId: Int,
    val rects: List<BlurRect>,
    val url: String?,
    val scrollX: Int,
    val scrollY: Int,
    val capturedAtMs: Long,
    val isFallback: Boolean,
    val samples: List<ViewBlurOcclusionEntry>,
) {
    /**
     * Copy with only isFallback set to true; the receiver is unchanged.
     */
    fun asFallback(): WebViewRectSnapshot = copy(isFallback = true)
}
