package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * The bitmap is null when a failed capture held none, and the result's value type is not fixed.
 */
data class CaptureOutcome(
    val result: Result<*>,
    val bitmap: Bitmap?,
    val returnCallback: ((Bitmap) -> Unit)?,
    val method: CaptureMethod,
    val request: FrameCaptureRequest
)
