package com.uxcam.screenshot.capture.pipelines

import ec.DrawableViewEntry

/**
 * Pairs a view-root entry with the CaptureKind assigned to it.
 */
data class ClassifiedViewRoot(val root: WindowRoot, val kind: CaptureKind)
