package com.uxcam.screenshot.occlusion

internal class ManualRuleApplier(
    private val registry: OcclusionRegistry,
    private val rule: ScreenRule
) : (OcclusionState) -> OcclusionState {

    /**
     * Applies one rule to a copy of manual; api and config pass through.
     */
    override fun invoke(state: OcclusionState): OcclusionState {
        val newManual = state.manual.copy()
        registry.applyRule(newManual, rule)
        return state.copy(manual = newManual)
    }
}
