package occlusioncache

import android.app.Activity
import android.graphics.Bitmap
import app.blur.BlurStrategy
import blur.BlurEngine
import com.uxcam.screenshot.model.UXCamBlur

/** The blur providers of a capture: GPU ones first ([candidates]), then the CPU [fallback]. */
class OcclusionCache {
    val candidates: List<BlurStrategy> = listOf(BlurStrategy.GPU, BlurStrategy.RENDER_EFFECT)
    val fallback: BlurStrategy = BlurStrategy.CPU

    /** Blurs [bitmap] in place with the rule's radius (dp), trying each available provider. */
    fun blur(activity: Activity, bitmap: Bitmap, occlusion: UXCamBlur) {
        val radius = occlusion.blurRadius * activity.resources.displayMetrics.densityDpi / 160f
        if (radius <= 0f) return
        for (provider in candidates) {
            if (provider.isAvailable() && BlurEngine.blur(activity, bitmap, radius, provider).success) return
        }
        BlurEngine.blur(activity, bitmap, radius, fallback)
    }
}
