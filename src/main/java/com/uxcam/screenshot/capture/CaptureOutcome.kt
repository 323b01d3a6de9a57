package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * The bitmap is never null here, and the result's value type is not fixed.
 */
internal data class CaptureOutcome(
    val result: Result<*>,
    val bitmap: Bitmap,
    val returnCallback: ((Bitmap) -> Unit)?,
    val method: CaptureMethod,
    val request: CaptureRequest
)
