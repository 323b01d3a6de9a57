package com.uxcam.screenshot.capture.pipelines

/**
 * Role of a window root in a capture.
 */
enum class CaptureKind {
    BASE,
    OVERLAY,
    IGNORED
}
