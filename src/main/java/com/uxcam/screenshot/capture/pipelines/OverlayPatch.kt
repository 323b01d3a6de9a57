/*
 * Holds a bitmap together with the screen rectangle it covers.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.graphics.Rect

internal data class OverlayPatch(
    val rect: Rect,
    val bitmap: Bitmap
)
