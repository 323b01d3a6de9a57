package com.uxcam.screenshot.capture

import com.uxcam.screenshot.occlusion.OcclusionRegistry
import screenshotstate.MapStateHolder

/** Gives a capture the occlusion rules in force and the screenshot state. */
internal class OcclusionCoordinator(
    val occlusionDecisionRepository: OcclusionRegistry,
    val screenshotStateHolder: MapStateHolder,
) {
    val registry: OcclusionRegistry get() = occlusionDecisionRepository
}
