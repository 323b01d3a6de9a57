/*
 * Pairs one window root with the occlusion rectangles recorded under it.
 */
package com.uxcam.screenshot.capture

import windows.WindowRoot

data class OcclusionRootSnapshot(
    val rootData: WindowRoot,
    val rects: List<OcclusionRectSnapshot>
)
