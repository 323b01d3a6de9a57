/*
 * Pairs a window root with the capture kind assigned to it.
 */
package com.uxcam.screenshot.capture.pipelines

import windows.WindowRoot

data class ClassifiedViewRoot(val root: WindowRoot, val kind: CaptureKind)
