/*
 * Draws AI text occlusions onto the canvas for a frame copy. A non-UXCamAITextOcclusion makes the
 * cast throw. Drawing runs on Dispatchers.Default while the caller suspends.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamOcclusion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OcclusionRenderer.textOcclusionCoroutine(
    canvas: Canvas,
    copy: Bitmap,
    occlusion: UXCamOcclusion,
) {
    val textOcclusion = occlusion as UXCamAITextOcclusion

    withContext(Dispatchers.Default) { drawTextOcclusions(copy, textOcclusion, canvas) }
}
