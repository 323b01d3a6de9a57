package com.uxcam.screenshot.occlusion

import java.util.EnumMap
import java.util.HashMap

internal data class SourceStore(
    val screenFull:  HashMap<ScreenName, EnumMap<OcclusionType, Occlusion>>,
    val defaultFull: EnumMap<OcclusionType, DefaultFullRule>,
    val screenView:  HashMap<ScreenName, EnumMap<OcclusionType, TextOcclusion>>,
    val defaultView: EnumMap<OcclusionType, DefaultViewRule>,
){
    /**
     * Empty store with no screen entries and empty defaults keyed by OcclusionType.
     */
    constructor() : this(
        HashMap(),
        EnumMap<OcclusionType, DefaultFullRule>(OcclusionType::class.java),
        HashMap(),
        EnumMap(OcclusionType::class.java),
    )

    /**
     * Copies each per-screen EnumMap as well, so changes to the copy never reach this store; the
     * Occlusion values are shared.
     */
    fun copy(): SourceStore = SourceStore(
        HashMap<ScreenName, EnumMap<OcclusionType, Occlusion>>(screenFull.size).also { m ->
            for ((s, mp) in screenFull) m[s] = EnumMap(mp)
        },
        EnumMap(defaultFull),

        HashMap<ScreenName, EnumMap<OcclusionType, TextOcclusion>>(screenView.size).also { m ->
            for ((s, mp) in screenView) m[s] = EnumMap(mp)
        },
        EnumMap(defaultView),
    )
}
