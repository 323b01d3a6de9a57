/*
 * Describes a bitmap's width, height and pixel config; withSize copies it with new dimensions.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap

data class ResourceRequirements(
    val width: Int,
    val height: Int,
    val config: Bitmap.Config
) {
    fun withSize(w: Int, h: Int) = copy(width = w, height = h)
}
