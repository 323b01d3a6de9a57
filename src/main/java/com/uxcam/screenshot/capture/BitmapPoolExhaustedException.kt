package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * A capture failure that still holds a pool bitmap, with the callback that returns it.
 */
class BitmapPoolExhaustedException(
    val providedBitmap: Bitmap,
    val returnCallback: (Bitmap) -> Unit
) : Exception()
