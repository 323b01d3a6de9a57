/*
 * Runs the fallback strategy's capture on the given bitmap and wraps the result in a
 * CaptureOutcome tagged LEGACY_DRAW, together with that bitmap, the request and the return
 * callback.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap

internal suspend fun FallbackCaptureContinuation(fallbackPipeline: CaptureStrategy, requestWithProvider: FrameCaptureRequest, fallbackBitmap: Bitmap, fallbackReturnCallback: (Bitmap) -> Unit) = CaptureOutcome(
    result = fallbackPipeline.capture(requestWithProvider, fallbackBitmap),
    bitmap = fallbackBitmap,
    returnCallback = fallbackReturnCallback,
    method = CaptureMethod.LEGACY_DRAW,
    request = requestWithProvider
)
