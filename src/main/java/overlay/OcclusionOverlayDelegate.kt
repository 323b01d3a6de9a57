package overlay

/** Target of the marker-based occlusion overlay (OcclusionOverlayDrawable, MarkerRegistry). */
class OcclusionOverlayDelegate
