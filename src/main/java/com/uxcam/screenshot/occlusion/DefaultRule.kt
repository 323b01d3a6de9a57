package com.uxcam.screenshot.occlusion

/**
 * Pairs an occludable kind and its source with a set of excluded names.
 */
internal data class DefaultRule(
    val source: RuleSource,
    val kind: Occludable,
    val excluded: Set<String>
) : OcclusionMarker
