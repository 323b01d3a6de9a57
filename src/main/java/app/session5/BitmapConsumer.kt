/*
 * A bitmap callback that accepts any bitmap and discards it.
 */
package app.session5

import android.graphics.Bitmap

internal object BitmapConsumer : (Bitmap) -> Unit {

    override operator fun invoke(bitmap: Bitmap) {
        // No-op
    }
}
