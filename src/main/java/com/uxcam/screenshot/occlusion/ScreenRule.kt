package com.uxcam.screenshot.occlusion

/**
 * Targets only [screen]; matching ignores case and surrounding whitespace.
 */
internal data class ScreenRule(
    override val source: RuleSource,
    override val kind: Occludable,
    val screen: ScreenName,
) : OcclusionMarker
