package com.uxcam.screenshot.capture

import android.util.Size

/**
 * knownQuirks is the provider's list itself, so copy() shares the same list.
 */
data class CaptureCapabilityProfile(
    val supportsPixelCopy: Boolean,
    val supportsSurfaceControl: Boolean,
    val supportsHardwareAcceleration: Boolean,
    val maxBitmapSize: Size,
    val optimalCaptureMethod: CaptureMethod,
    val knownQuirks: List<CaptureFailure>,
    val performanceCharacteristics: PerformanceProfile,
)
