package com.uxcam.screenshot.capture

import android.util.Size

/**
 * knownQuirks is a mutable ArrayList, so copy() shares the same list.
 */
data class CaptureCapabilityProfile(
    val supportsPixelCopy: Boolean,
    val supportsSurfaceControl: Boolean,
    val supportsHardwareAcceleration: Boolean,
    val maxBitmapSize: Size,
    val optimalCaptureMethod: CaptureMethod,
    val knownQuirks: ArrayList<String>,
    val performanceCharacteristics: PerformanceProfile,
)
