package com.uxcam.screenshot.capture

import app.lifecycle.CaptureReporter

/**
 * Sorts the surface views of a capture; reports through [reporter].
 */
class SurfaceViewClassifier(private val reporter: CaptureReporter)
