/*
 * Holds frame pipeline tuning: queue limits, buffer scale and format, output size and frame rate,
 * occlusion, pause and shutdown behaviour.
 */
package app.session5

import android.graphics.Bitmap

/**
 * maxAgeMs, width, height and frameRate have no defaults.
 */
data class FramePipelineConfig(
    val maxQueueSize: Int = 3,
    val maxAgeMs: Long,
    @Suppress("unused")
    val contextWaitBudgetMs: Long = 40L,
    val bufferScalePercent: Int = 75,
    val bufferFormat: Bitmap.Config = Bitmap.Config.RGB_565,
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val enableInPlaceOcclusion: Boolean = true,
    val enableBlackFramesOnPause: Boolean = true,
    val shutdownDrainTimeoutMs: Long = 1000L,
    val shutdownCaptureTimeoutMs: Long = 500L,
)
