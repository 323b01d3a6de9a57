package com.uxcam.screenshot.occlusion;

/**
 * Base type of all occlusions; gives their type.
 */
public interface Occludable {
    /**
     * BlurOcclusion returns BLUR and OverlayOcclusion returns OVERLAY, both fixed at construction.
     */
    OcclusionType getType();
}
