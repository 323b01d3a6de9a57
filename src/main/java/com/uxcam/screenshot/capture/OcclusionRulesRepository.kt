package com.uxcam.screenshot.capture

import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOcclusion
import com.uxcam.screenshot.model.UXCamOverlay
import com.uxcam.screenshot.occlusion.BlurOcclusion
import com.uxcam.screenshot.occlusion.OcclusionRegistry
import com.uxcam.screenshot.occlusion.OverlayOcclusion
import com.uxcam.screenshot.occlusion.ScreenName

/** Answers, per screen name, with the full-screen rule the registry resolves for it. */
internal class OcclusionRulesRepository(private val registry: OcclusionRegistry) {
    fun findOcclusion(screen: String): UXCamOcclusion? =
        when (val rule = registry.resolveRules(ScreenName(screen)).fullScreen) {
            is OverlayOcclusion -> UXCamOverlay(rule.color, listOf(screen), false, rule.blocksGestures)
            is BlurOcclusion -> UXCamBlur(rule.radius, listOf(screen), false, rule.blocksGestures)
            else -> null
        }
}
