/*
 * Keeps occlusion rules from three stores (api, manual, config) in one state object behind an
 * atomic reference, and decides for a screen which full-screen occlusion and which text-field
 * occlusion apply. Writers pass a pure transform to update, which publishes the new state with
 * compare-and-set. resolveRules reads one snapshot, so both of its lookups see the same stores.
 * applyRule writes a marker straight into whichever store it is handed, filling either the
 * per-screen maps or the default maps.
 */
package com.uxcam.screenshot.occlusion

import java.util.EnumMap
import java.util.concurrent.atomic.AtomicReference

internal class OcclusionRegistry {

    /**
     * Holds the whole state in one reference, so a reader never sees one store updated and another
     * not.
     */
    val state: AtomicReference<OcclusionState> =
        AtomicReference(OcclusionState(SourceStore(), SourceStore(), SourceStore()))

    /**
     * The transform runs again on the newer state whenever another writer has replaced it first,
     * so it may run several times in one call and must build a new state rather than change the
     * one it is given.
     */
    fun update(transform: (OcclusionState) -> OcclusionState) {
        while (true) {
            val current = state.get()
            val updated = transform.invoke(current)
            // Retry the swap while the state is unchanged; recompute once another writer changed it
            do {
                if (state.compareAndSet(current, updated)) return
            } while (state.get() === current)
        }
    }

    /**
     * Example: the api store has nothing for "login" and the manual store has a default BLUR whose
     * excluded set lacks "login", so fullOcclusion is BLUR and the config store is never read.
     */
    fun resolveRules(screen: ScreenName): OcclusionDecision {
        val current = state.get()

        // Stores are checked in order api, manual, config; the first match wins
        var fullOcclusion: Occlusion? = null
        fullStores@ for (store in listOf(current.api, current.manual, current.config)) {
            val map = EnumMap<OcclusionType, Occlusion>(OcclusionType::class.java)
            val screenMap = store.screenFull[screen]
            // A non-empty per-screen map replaces the store's defaults completely. A screen with
            // only an OVERLAY rule therefore ignores a default BLUR in the same store.
            if (screenMap != null && screenMap.isNotEmpty()) {
                map.putAll(screenMap)
            } else {
                for ((key, value) in store.defaultFull) {
                    // Exclusions are matched against the trimmed, lowercased screen value.
                    if (screen.value !in value.excluded) map[key] = value.kind
                }
            }

            // Within one store the order of screenTypes decides the winner: OVERLAY, then BLUR,
            // then AI_TEXT.
            for (type in screenTypes) {
                val found = map[type]
                if (found != null) {
                    fullOcclusion = found
                    break@fullStores
                }
            }
        }

        var textOcclusion: TextOcclusion? = null
        // Follows the same store order and the same per-screen-then-default fallback as the
        // full-screen lookup, using the view maps and fieldTypes.
        textStores@ for (store in listOf(current.api, current.manual, current.config)) {

            val map = EnumMap<OcclusionType, TextOcclusion>(OcclusionType::class.java)
            val screenMap = store.screenView[screen]
            if (screenMap != null && screenMap.isNotEmpty()) {
                map.putAll(screenMap)
            } else {
                for ((key, value) in store.defaultView) {
                    if (screen.value !in value.excluded) map[key] = value.kind
                }
            }
            var found: TextOcclusion? = null
            for (type in fieldTypes) {
                found = map[type]
                if (found != null) break
            }
            if (found != null) {
                textOcclusion = found
                break@textStores
            }
        }
        return OcclusionDecision(fullOcclusion, textOcclusion)
    }

    companion object {

        /**
         * These lists set the lookup priority in resolveRules. ScreenRuleRemover also uses them to
         * pick which maps a removed type lives in.
         */
        val screenTypes: List<OcclusionType> = listOf(OcclusionType.OVERLAY, OcclusionType.BLUR, OcclusionType.AI_TEXT)
        val fieldTypes: List<OcclusionType> = listOf(OcclusionType.OCCLUDE_ALL_TEXT_FIELDS)
    }

    /**
     * Changes the given store in place. Full occlusions are keyed by their own type, while every
     * text occlusion goes under the all-text-fields type, so a later rule of the same key replaces
     * the earlier one. A kind that is neither Occlusion nor TextOcclusion changes nothing.
     */
    fun applyRule(store: SourceStore, rule: OcclusionMarker) {
        when (rule) {
            is ScreenRule -> {
                val kind = rule.kind
                val screen = rule.screen
                if (kind is Occlusion) {
                    // Reuses the screen's existing map so other types already set for that screen
                    // are kept. Otherwise a new map is created.
                    store.screenFull[screen]?.let {
                        it.put(kind.type, kind)
                        return
                    }
                    val created = EnumMap<OcclusionType, Occlusion>(OcclusionType::class.java)
                    store.screenFull[screen] = created
                    created.put(kind.type, kind)
                    return
                }
                if (kind is TextOcclusion) {
                    val views = store.screenView
                    views[screen]?.let {
                        it.put(AllTextFieldsOcclusion.type, kind)
                        return
                    }
                    val created = EnumMap<OcclusionType, TextOcclusion>(OcclusionType::class.java)
                    views[screen] = created
                    created.put(AllTextFieldsOcclusion.type, kind)
                    return
                }
            }

            is DefaultRule -> {
                val kind = rule.kind
                val excluded = rule.excluded
                if (kind is Occlusion) {
                    // A new default of the same type replaces the old one together with its
                    // excluded set.
                    store.defaultFull.put(
                        kind.type,
                        DefaultFullRule(kind, excluded),
                    )
                    return
                }
                if (kind is TextOcclusion) {
                    store.defaultView.put(
                        AllTextFieldsOcclusion.type,
                        DefaultViewRule(kind, excluded),
                    )
                }
            }
        }
    }
}
