/*
 * Removes one occlusion type from the manual store only, as a transform for
 * OcclusionRegistry.update. With a screen it clears that screen's per-screen entry; with a null
 * screen it clears the default rule of that type. The type's membership in screenTypes or
 * fieldTypes decides whether the full maps or the view maps are touched. It edits manual.copy()
 * and returns a state copy holding it, so the api and config stores are carried over as they were.
 */
package com.uxcam.screenshot.occlusion

internal class ScreenRuleRemover(
    private val registry: OcclusionRegistry,
    private val type: OcclusionType,
    private val screen: ScreenName?,
) : (OcclusionState) -> OcclusionState {
    override fun invoke(it: OcclusionState): OcclusionState {
        val manual = it.manual.copy()
        val screenTypes = OcclusionRegistry.screenTypes
        val fieldTypes = OcclusionRegistry.fieldTypes
        val target = screen
        if (target != null) {
            if (type in screenTypes) {
                manual.screenFull[target]?.remove(type)
                // Drops a screen's map once it is empty, so the manual store keeps no empty
                // per-screen entries.
                if (manual.screenFull[target]?.isEmpty() == true) manual.screenFull.remove(target)
            }
            if (type in fieldTypes) {
                manual.screenView[target]?.remove(type)
                if (manual.screenView[target]?.isEmpty() == true) manual.screenView.remove(target)
            }
        } else {
            if (type in screenTypes) manual.defaultFull.remove(type)
            if (type in fieldTypes) manual.defaultView.remove(type)
        }
        return it.copy(manual = manual)
    }
}
