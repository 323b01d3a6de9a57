package com.uxcam.screenshot.occlusion

internal class ApiRulesApplier(
    private val rules: List<OcclusionMarker>,
    private val registry: OcclusionRegistry
) : (OcclusionState) -> OcclusionState {

    /**
     * Rules are applied in list order to a copy, so the incoming state stays unchanged.
     */
    override fun invoke(state: OcclusionState): OcclusionState {
        val newApi = state.api.copy()
        rules.forEach { rule ->
            registry.applyRule(newApi, rule)
        }
        return state.copy(api = newApi)
    }
}
