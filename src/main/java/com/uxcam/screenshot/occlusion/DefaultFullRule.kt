package com.uxcam.screenshot.occlusion

/**
 * Holds any Occlusion kind, unlike DefaultViewRule, which is limited to TextOcclusion.
 */
internal data class DefaultFullRule(
    val kind: Occlusion,
    val excluded: Set<String>,
)
