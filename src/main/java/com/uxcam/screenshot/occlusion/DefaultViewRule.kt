package com.uxcam.screenshot.occlusion

/**
 * Holds only a TextOcclusion kind, unlike DefaultFullRule, which takes any Occlusion.
 */
internal data class DefaultViewRule(
    val kind: TextOcclusion,
    val excluded: Set<String>,
)
