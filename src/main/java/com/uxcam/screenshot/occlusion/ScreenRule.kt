/*
 * Binds one occlusion kind to a single screen and records which source the rule came from.
 */
package com.uxcam.screenshot.occlusion

internal data class ScreenRule(
    val source: RuleSource,
    val kind: Occludable,
    val screen: ScreenName,
) : OcclusionMarker
