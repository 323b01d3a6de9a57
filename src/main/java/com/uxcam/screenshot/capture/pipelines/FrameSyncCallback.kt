/*
 * Choreographer frame callback that performs the PixelCopy on the next frame, optionally gated on
 * scroll velocity. While scrolling is faster than the threshold and the gating timeout has not
 * elapsed, it reposts the capture attempt instead of copying; otherwise it calls performPixelCopy.
 * Any exception leads to a delayed retry until maxAttempts, then a failure payload.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.Choreographer
import android.view.Window
import com.uxcam.screenshot.capture.FrameCaptureRequest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class FrameSyncCallback(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val capture: PixelCopyScreenshotCapture,
    private val measurement: FrameMeasurement,
    private val request: FrameCaptureRequest,
    private val callbackStartTime: Long,
    private val attemptCount: Ref.IntRef,
    private val maxAttempts: Int,
    private val attemptCapture: Ref.ObjectRef<() -> Unit>,
    private val window: Window,
    private val destinationBitmap: Bitmap
) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        // Skips the frame entirely once the continuation has been cancelled or already resumed.
        if (!continuation.isActive) return
        try {
            if (capture.options.enableVelocityGating) {
                val nowMs = SystemClock.uptimeMillis()
                val elapsedMs = nowMs - measurement.measuredAtMs

                val curPositions = try {
                    capture.collectScrollPositions(request.viewRoots)
                } catch (e: Exception) {
                    emptyMap()
                }

                val maxVel = capture.maxScrollVelocity(
                    measurement.beforeScrollPositions,
                    curPositions,
                    if (elapsedMs >= 1L) elapsedMs else 1L
                )

                // The timeout is measured from callbackStartTime rather than from the measurement;
                // e.g. with a 500 ms timeout, a callback started 600 ms earlier copies even while
                // scrolling fast.
                if (maxVel > capture.options.velocityThresholdPxPerMs &&
                    nowMs - callbackStartTime < capture.options.gatingTimeoutMs
                ) {
                    capture.getMainHandler().post(CaptureRetryTask(attemptCapture, 1))
                    return
                }
            }

            PixelCopyScreenshotCapture.performPixelCopy(
                continuation, window, destinationBitmap, capture, attemptCount, maxAttempts, request,
                attemptCapture, measurement
            )

        } catch (e: Exception) {
            // Backoff is linear in the attempt count: attempt 2 waits 100 ms and attempt 4 waits
            // 200 ms.
            if (attemptCount.element < maxAttempts) {
                capture.getMainHandler().postDelayed(
                    CaptureRetryTask(attemptCapture, 2),
                    50L * attemptCount.element
                )
            } else {
                // Out of attempts, it resumes with a failure result, code -1 and no snapshot,
                // instead of throwing into the caller.
                continuation.resumeWith(
                    Result.success(
                        PixelCopyCapturePayload(
                            FailureResult(
                                PixelCopyException(
                                    "Frame-synchronized scheduling failed after ${attemptCount.element} attempts: ${e.message}",
                                    e
                                ),
                                -1,
                                attemptCount.element
                            ),
                            null
                        )
                    )
                )
            }
        }
    }
}
