package marker

import overlay.OcclusionOverlayDelegate

/** The marker-based occlusion's detector: the overlay delegate the marks come from and their size. */
class MarkerRegistry(
    val delegate: OcclusionOverlayDelegate,
    val markerSize: Int,
)
