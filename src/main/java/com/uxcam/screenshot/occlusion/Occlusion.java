package com.uxcam.screenshot.occlusion;

/**
 * Common type of BlurOcclusion and OverlayOcclusion.
 */
public interface Occlusion extends Occludable {
}
