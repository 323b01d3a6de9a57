package blur

import android.app.Activity
import android.graphics.Bitmap
import app.blur.BlurStrategy

/** Outcome of one blur: whether it worked, the provider's name and the scale it ran at. */
data class BlurResult(val success: Boolean, val method: String, val scale: Float)

object BlurEngine {
    /** Blurs [source] in place with [provider], the radius capped at the provider's maximum. */
    fun blur(activity: Activity, source: Bitmap, blurRadius: Float, provider: BlurStrategy): BlurResult {
        val radius = blurRadius.coerceAtMost(provider.getMaxRadius())
        val success = try {
            provider.blur(activity, source, radius)
        } catch (e: Exception) {
            false
        }
        return BlurResult(success, provider.name(), 1f)
    }
}
