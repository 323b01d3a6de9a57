package hg

import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOcclusion
import com.uxcam.screenshot.model.UXCamOverlay
import com.uxcam.screenshot.occlusion.AiTextOcclusion
import com.uxcam.screenshot.occlusion.BlurOcclusion
import com.uxcam.screenshot.occlusion.DefaultRule
import com.uxcam.screenshot.occlusion.Occludable
import com.uxcam.screenshot.occlusion.OcclusionMarker
import com.uxcam.screenshot.occlusion.OverlayOcclusion
import com.uxcam.screenshot.occlusion.RuleSource
import com.uxcam.screenshot.occlusion.ScreenName
import com.uxcam.screenshot.occlusion.ScreenRule

/**
 * Turns an app-facing occlusion into registry rules: one ScreenRule per named screen, or one
 * default rule (for every screen, or every screen but the named ones).
 */
internal object OcclusionRuleMapper {
    fun toRules(occlusion: UXCamOcclusion, source: RuleSource): List<OcclusionMarker> {
        val kind: Occludable = when (occlusion) {
            is UXCamOverlay -> OverlayOcclusion(occlusion.color, occlusion.isWithoutGesture)
            is UXCamBlur -> BlurOcclusion(occlusion.blurRadius, occlusion.isWithoutGesture)
            is UXCamAITextOcclusion -> AiTextOcclusion(occlusion.language)
            else -> return emptyList()
        }
        val screens = occlusion.screens.map { ScreenName(it) }
        if (screens.isEmpty() || occlusion.excludeMentionedScreens) {
            return listOf(DefaultRule(source, kind, screens.map { it.value }.toSet()))
        }
        return screens.map { ScreenRule(source, kind, it) }
    }
}
