/*
 * Implements AITextOcclusionEngine without any detection. Initialization does nothing, and each
 * detection request calls onSuccess at once with an empty list, so no text regions get occluded;
 * onFailure is never called.
 */
package com.uxcam.screenshot.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import androidx.annotation.Keep
import rc.Language

/**
 * Fallback engine that reports no text bounding boxes.
 */
@Keep
open class ScreenshotFallbackAITextOcclusionEngine : AITextOcclusionEngine {
    override fun initialize(
        context: Context,
    ) = Unit

    override fun detectTextBoundingBoxes(
        bitmap: Bitmap,
        language: Language,
        onSuccess: (List<RectF>) -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        onSuccess.invoke(emptyList<RectF>())
    }
}
