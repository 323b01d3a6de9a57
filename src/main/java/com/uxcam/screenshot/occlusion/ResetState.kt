package com.uxcam.screenshot.occlusion

/**
 * Clearing api leaves the manual and config rules in effect in the result.
 */
internal class ResetState : (OcclusionState) -> OcclusionState {
    override fun invoke(state: OcclusionState): OcclusionState {
        // Reset only API layer
        return state.copy(api = SourceStore())
    }
}
