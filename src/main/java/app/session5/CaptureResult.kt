/*
 * Holds a captured bitmap, its view roots, the capture method name and an optional callback for
 * returning the bitmap.
 */
package app.session5

import android.graphics.Bitmap

data class CaptureResult(
    val bitmap: Bitmap,
    val viewRoots: List<*>,
    val captureMethod: String,
    val returnToPool: ((Bitmap) -> Unit)?
)
