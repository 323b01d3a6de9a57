package com.uxcam.screenshot.occlusion

// Applies the rules to a copy of the config store
internal class ViewRulesApplier(
    private val rules: List<OcclusionMarker>,
    private val registry: OcclusionRegistry
) : (OcclusionState) -> OcclusionState{

    /**
     * Rules are applied in list order; the incoming state keeps its own config.
     */
    override fun invoke(state: OcclusionState): OcclusionState {
        val newConfig = state.config.copy()
        rules.forEach { rule ->
            registry.applyRule(newConfig, rule)
        }
        return state.copy(config = newConfig)
    }
}
