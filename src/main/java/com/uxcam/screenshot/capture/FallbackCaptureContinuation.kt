package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * Suspends until the fallback pipeline finishes. The outcome is tagged LEGACY_DRAW and carries the
 * same bitmap and return callback.
 */
internal suspend fun FallbackCaptureContinuation(fallbackPipeline: CaptureStrategy, requestWithProvider: CaptureRequest, fallbackBitmap: Bitmap, fallbackReturnCallback: (Bitmap) -> Unit) = CaptureOutcome(
    result = fallbackPipeline.capture(requestWithProvider, fallbackBitmap),
    bitmap = fallbackBitmap,
    bitmapReturnCallback = fallbackReturnCallback,
    captureMethod = CaptureMethod.LEGACY_DRAW,
    effectiveRequest = requestWithProvider
)
