package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.graphics.Canvas
import app.lifecycle.CaptureReporter
import com.uxcam.screenshot.capture.CaptureStrategy
import com.uxcam.screenshot.capture.CapturedFrame
import com.uxcam.screenshot.capture.FallbackCaptureContinuation
import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.FrameMetadata
import hd.f_2
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captures by drawing each window root of the request into the bitmap with View.draw, scaled
 * from the root view's size to the bitmap's.
 */
class LegacyDrawPipeline(private val reporter: CaptureReporter) : CaptureStrategy {

    override fun capture(request: FrameCaptureRequest, bitmap: Bitmap, continuation: f_2): Any? =
        suspend { capture(request, bitmap) as Any? }.startCoroutineUninterceptedOrReturn(continuation)

    suspend fun capture(request: FrameCaptureRequest, bitmap: Bitmap): Result<CapturedFrame> =
        withContext(Dispatchers.Main.immediate) {
            runCatching {
                val startTime = System.currentTimeMillis()
                val rootView = request.rootView.rootView
                val canvas = Canvas(bitmap)
                if (rootView.width > 0 && rootView.height > 0) {
                    canvas.scale(bitmap.width.toFloat() / rootView.width, bitmap.height.toFloat() / rootView.height)
                }
                for (root in request.windowRoots) {
                    canvas.save()
                    canvas.translate(root.bounds.left.toFloat(), root.bounds.top.toFloat())
                    root.view.draw(canvas)
                    canvas.restore()
                }
                CapturedFrame(
                    bitmap,
                    System.currentTimeMillis(),
                    FrameMetadata(
                        captureMethod = "LegacyDraw",
                        captureTimeMs = System.currentTimeMillis() - startTime,
                        screenDensity = rootView.resources.displayMetrics.density,
                        orientation = rootView.resources.configuration.orientation,
                    ),
                    null,
                )
            }
        }

    internal suspend fun capture(request: FrameCaptureRequest, bitmap: Bitmap, releaseCallback: (Bitmap) -> Unit) =
        FallbackCaptureContinuation(this, request, bitmap, releaseCallback)
}
