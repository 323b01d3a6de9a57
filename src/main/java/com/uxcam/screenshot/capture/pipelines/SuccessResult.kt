package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap

/**
 * Success outcome of a PixelCopy: the filled bitmap and the attempt that copied it.
 */
class SuccessResult(val attempt: Int, val bitmap: Bitmap) : com.bumptech.glide.d_2() {
    constructor(bitmap: Bitmap) : this(1, bitmap)
}
