package com.uxcam.screenshot.capture

/**
 * Metadata describing a single captured frame.
 */
data class FrameMetadata(
    val captureMethod: String = "",
    val captureTimeMs: Long = 0,
    val screenDensity: Float = 0f,
    val orientation: Int = 0,
    val occlusionApplied: Boolean = false
)
