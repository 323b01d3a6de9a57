package com.uxcam.screenshot.capture.pipelines

import com.uxcam.screenshot.capture.OcclusionSnapshot

/**
 * The occlusion snapshot after scroll compensation, the largest shift found, and whether that
 * shift was over the limit.
 */
internal data class CompensationResult(val snapshot: OcclusionSnapshot?, val shift: Float, val exceeded: Boolean)
