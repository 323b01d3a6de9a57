package app.blur

import android.content.Context
import android.graphics.Bitmap

/** A blur method: its name, whether the device offers it, its largest radius, and an in-place blur. */
interface AutoStopRequest {
    fun name(): String

    fun isAvailable(): Boolean

    fun getMaxRadius(): Float

    /** Blurs the bitmap in place; false when this method could not. */
    fun blur(context: Context, bitmap: Bitmap, radius: Float): Boolean
}
