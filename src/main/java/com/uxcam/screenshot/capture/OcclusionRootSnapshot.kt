package com.uxcam.screenshot.capture

import ec.DrawableViewEntry

/**
 * Holds one root entry together with its list of occluded rects.
 */
internal data class OcclusionRootSnapshot(
    val rootData: DrawableViewEntry,
    val rects: List<OccludedRect>
)
