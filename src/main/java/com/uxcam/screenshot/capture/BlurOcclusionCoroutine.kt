/*
 * Runs a blur on a captured bitmap for a UXCamBlur occlusion. It scales the radius to screen
 * density, tries the available GPU providers in order, and falls back to the engine's fallback
 * provider. It then logs the radius and the method used.
 */
package com.uxcam.screenshot.capture

import android.app.Activity
import android.graphics.Bitmap
import blur.BlurEngine
import blur.BlurResult
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOcclusion

internal fun OcclusionRenderer.blurOcclusionCoroutine(
    occlusion: UXCamOcclusion,
    activity: Activity,
    copy: Bitmap,
) {
    // Callers must pass a UXCamBlur; any other occlusion type makes this cast throw.
    val screenshotOcclusion = occlusion as UXCamBlur
    val radius = screenshotOcclusion.blurRadius
    // Converts dp to px: a densityDpi of 320 gives 2.0, so a blurRadius of 10 becomes 20.
    val density = activity.resources.displayMetrics.densityDpi / 160f
    val scaledRadius = radius * density
    val engine = maskCache
    val config = this.config
    val result: BlurResult =
        if (scaledRadius <= 0f || copy.width <= 0 || copy.height <= 0) {
            BlurResult(false, "none", 1f)
        } else {
            var gpuResult: BlurResult? = null
            // Only available providers are tried, and only when useGPUBlur is on; an empty list
            // sends control straight to the fallback.
            val candidates = if (config.useGPUBlur) engine.candidates.filter { it.isAvailable() } else emptyList()
            for (provider in candidates) {
                val r = BlurEngine.blur(
                    activity = activity,
                    source = copy,
                    blurRadius = scaledRadius,
                    provider = provider,
                )
                // The first successful provider ends the search.
                if (r.success) {
                    gpuResult = r
                    break
                }
            }
            if (gpuResult == null || !gpuResult.success) {
                engine.fallback.let { fallback ->
                    BlurEngine.blur(
                        activity = activity,
                        source = copy,
                        blurRadius = scaledRadius,
                        provider = fallback,
                    )
                }
            } else {
                gpuResult
            }
        }
    @Suppress("MagicNumber")
    val downscaleMsg = if (result.scale < 1f) "+downscale" else ""
    val details = "radius=$radius, method=${result.method}$downscaleMsg"
    logger.logBlur(details)
}
