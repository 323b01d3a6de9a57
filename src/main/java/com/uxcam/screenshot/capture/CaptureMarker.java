package com.uxcam.screenshot.capture;

/**
 * Marker interface.
 */
public interface CaptureMarker {
}
