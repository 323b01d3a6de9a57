package com.uxcam.screenshot.capture

/**
 * How a frame is captured.
 */
enum class CaptureMethod {
    PIXEL_COPY,
    LEGACY_DRAW,
    SURFACE_CONTROL_EXPERIMENTAL
}
