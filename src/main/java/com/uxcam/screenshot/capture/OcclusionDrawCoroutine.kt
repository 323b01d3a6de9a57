/*
 * Wraps the callback-based text detection of aiTextEngine in a suspending call that paints every
 * detected box onto the canvas with fillPaint. On success it draws, logs the box count and resumes
 * normally. The error callback, or an exception while drawing, resumes the coroutine with that
 * exception instead. The outer catch then logs it at error level and rethrows it.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import com.uxcam.screenaction.log.Verbose.LogLevel
import com.uxcam.screenaction.log.Verbose.LogTag

internal suspend fun OcclusionRenderer.drawTextOcclusions(
    bitmap: Bitmap,
    occlusion: UXCamAITextOcclusion,
    canvas: Canvas
) {
    // Wrap callback API in a suspendable function
    try {
        suspendCancellableCoroutine<Unit> { cont ->
            aiTextEngine?.detectTextBoundingBoxes(
                bitmap,
                occlusion.language,
                { boxes ->
                    try {
                        // The boxes are drawn in the order the engine returns them, and the index
                        // from forEachIndexed is ignored.
                        boxes.forEachIndexed { _, rect -> canvas.drawRect(rect, fillPaint) }
                        logger.log(
                            LogTag.OCCLUSION,
                            LogLevel.DEBUG,
                            "blocks=${boxes.size}"
                        )
                        cont.resume(Unit)  // Done
                    } catch (e: Exception) {
                        // Any exception while drawing or logging goes back through the
                        // continuation, so it surfaces at the suspension point rather than on the
                        // callback's thread.
                        cont.resumeWithException(e)
                    }
                },
                { error ->
                    logger.log(
                        LogTag.OCCLUSION,
                        LogLevel.DEBUG,
                        "failed: ${error.message}"
                    )
                    // Resuming with the error makes suspendCancellableCoroutine throw it to this
                    // function, where the catch below logs it again at error level.
                    cont.resumeWithException(error)
                }
            )
        }
    } catch (e: Exception) {
        // Detection and drawing failures end up here; they are logged and passed on, so the caller
        // blanks the frame rather than sending its text unmasked.
        logger.log(
            LogTag.OCCLUSION,
            LogLevel.ERROR,
            "error: ${e.message}",
            e
        )
        throw e
    }
}
