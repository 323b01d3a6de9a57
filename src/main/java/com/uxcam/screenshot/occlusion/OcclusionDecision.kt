package com.uxcam.screenshot.occlusion

/**
 * Each field may be null independently of the other.
 */
internal data class OcclusionDecision(
    val fullScreen: Occlusion?,
    val viewLevel: TextOcclusion?,
)
