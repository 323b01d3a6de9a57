package com.uxcam.screenshot.occlusion

/**
 * Three layers; each applier replaces one layer and passes the other two through.
 */
internal data class OcclusionState(
    val api: SourceStore,
    val manual: SourceStore,
    val config: SourceStore,
) {
    override fun toString(): String = "State(api=$api, manual=$manual, config=$config)"
}
