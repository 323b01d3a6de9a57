/*
 * Holds a captured surface bitmap with its screen position and size.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap

data class CapturedSurface(val bitmap: Bitmap, val screenX: Int, val screenY: Int, val width: Int, val height: Int)
