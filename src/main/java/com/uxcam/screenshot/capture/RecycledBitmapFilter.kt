/*
 * Singleton function that accepts a map entry exactly when its Bitmap value has been recycled.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap

internal object RecycledBitmapFilter : (Map.Entry<String, Bitmap>) -> Boolean {
    override fun invoke(
        element: Map.Entry<String, Bitmap>,
    ): Boolean = element.value.isRecycled
}
