package com.uxcam.screenshot.occlusion;

/**
 * Marker interface.
 */
public interface OcclusionMarker {
}
