/*
 * One-shot pre-draw listener that turns the next draw of the watched view into a
 * frame-synchronized capture. It detaches itself and rejects a bitmap whose orientation no longer
 * matches the display. It then prepares the occlusion request, starts an asynchronous
 * occlusion-rect fetch and snapshots scroll positions. These are bundled into a FrameMeasurement,
 * and a FrameSyncCallback posted to the Choreographer does the copy on the next frame. An
 * exception while checking or scheduling becomes a delayed retry, or a failure payload once
 * maxAttempts is reached.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.Choreographer
import android.view.ViewTreeObserver
import android.view.Window
import com.uxcam.screenshot.capture.FeatureFlags
import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.OcclusionSnapshotCollector
import com.uxcam.screenshot.capture.occlusionViewCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class PreDrawMeasureListener(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val observer: ViewTreeObserver,
    private val pendingPreDraw: Ref.ObjectRef<ViewRef?>,
    private val request: FrameCaptureRequest,
    private val destinationBitmap: Bitmap,
    private val attemptCount: Ref.IntRef,
    private val capture: PixelCopyScreenshotCapture,
    private val pendingFrameCallback: Ref.ObjectRef<FrameSyncCallback?>,
    private val maxAttempts: Int,
    private val callbackStartTime: Long,
    private val attemptCapture: Ref.ObjectRef<() -> Unit>,
    private val window: Window
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        if (continuation.isActive) {
            try {
                // Removal is guarded because a dead observer throws; any error here is ignored so
                // the capture still proceeds.
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(this)
                }
            } catch (_: Exception) {
            }
            // The listener is no longer registered, so the shared slot is cleared to stop
            // PreDrawRegistrationLambda from detaching it again.
            pendingPreDraw.element = null

            // A failure in the rotation check or in scheduling skips to the retry handling below
            val failure: Exception = run measure@{
                try {
                    val displayMetrics = request.activity.resources.displayMetrics
                    val bitmapWidth = destinationBitmap.width
                    val bitmapHeight = destinationBitmap.height
                    val displayWidth = displayMetrics.widthPixels
                    val displayHeight = displayMetrics.heightPixels
                    // A zero display dimension skips the check. For example, a 1080x2340 bitmap
                    // against a 2340x1080 display is portrait versus landscape and so stale; a
                    // square bitmap counts as portrait.
                    if (displayWidth > 0 && displayHeight > 0) {
                        val bitmapLandscape = bitmapWidth > bitmapHeight
                        val displayLandscape = displayWidth > displayHeight
                        if (bitmapLandscape != displayLandscape) {
                            // This case resumes with a failure result directly and is not retried
                            // here.
                            if (continuation.isActive) {
                                continuation.resumeWith(
                                    Result.success(
                                        PixelCopyCapturePayload(
                                            FailureResult(
                                                PixelCopyException(
                                                    "Bitmap dimensions stale after rotation: bitmap=${bitmapWidth}x${bitmapHeight} display=${displayWidth}x${displayHeight}"
                                                ),
                                                -1,
                                                attemptCount.element
                                            ),
                                            null
                                        )
                                    )
                                )
                            }
                            return true
                        }
                    }
                } catch (error: Exception) {
                    return@measure error
                }

                // Occlusion preparation is best effort: a missing provider, a failed cast or any
                // thrown error leaves the payload null, and the capture continues.
                val capturePayload = try {
                    val collector = request.occlusionSnapshotProvider
                    if (collector == null) {
                        null
                    } else {
                        val pipeline = (collector as OcclusionSnapshotCollector).pipeline
                        try {
                            val preparedRequest = request
                            // occlusionViewCoroutine runs only when both the occlusion helper and
                            // the overlay manager are present.
                            if (pipeline.occlusionHelper != null && pipeline.overlayManager != null) {
                                occlusionViewCoroutine(preparedRequest, pipeline)
                            }
                            pipeline.config.buildOcclusionRequest(preparedRequest, null, false)
                        } catch (_: Exception) {
                            null
                        }
                    }
                } catch (_: Exception) {
                    null
                }

                val asyncStart = try {
                    // Main.immediate runs the block without dispatching when already on the main
                    // thread, where onPreDraw runs, so the block starts right away.
                    CoroutineScope(Dispatchers.Main.immediate).async {
                        val collector = request.occlusionSnapshotProvider ?: return@async null
                        val snapshotCollector = collector as OcclusionSnapshotCollector
                        // The deferred yields null unless the named feature flag is on and the
                        // pipeline has an occlusion provider.
                        if (FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled") &&
                            snapshotCollector.pipeline.occlusionProvider != null
                        ) {
                            snapshotCollector.pipeline.fetchOcclusionRects(request)
                        } else {
                            null
                        }
                    }
                } catch (_: Exception) {
                    null
                }

                try {
                    val pipelineStartMs = SystemClock.uptimeMillis()
                    // Scroll positions are taken only when delta compensation is on; otherwise, or
                    // on error, an empty map is stored.
                    val scrollBeforePositions = if (capture.options.enableScrollDeltaCompensation) {
                        try {
                            capture.collectScrollPositions(request.viewRoots)
                        } catch (e: Exception) {
                            emptyMap()
                        }
                    } else {
                        emptyMap()
                    }

                    val measurement = FrameMeasurement(
                        capturePayload, scrollBeforePositions, pipelineStartMs, emptyMap(), asyncStart
                    )

                    val choreographer = Choreographer.getInstance()
                    val frameSync = FrameSyncCallback(
                        continuation, capture, measurement, request, callbackStartTime,
                        attemptCount, maxAttempts, attemptCapture, window, destinationBitmap
                    )
                    // Stored before posting so the callback is reachable through the shared Ref
                    // while it waits for the frame.
                    pendingFrameCallback.element = frameSync
                    choreographer.postFrameCallback(frameSync)
                    // Returning true lets the current draw continue; the copy happens in the
                    // posted frame callback.
                    return true
                } catch (error: Exception) {
                    error
                }
            }

            // Retries are delayed linearly: attemptCount 1 waits 50 ms, 3 waits 150 ms.
            if (attemptCount.element < maxAttempts) {
                capture.getMainHandler().postDelayed(
                    CaptureRetryTask(attemptCapture, 0),
                    50L * attemptCount.element
                )
            } else {
                // At the limit, the error is wrapped with the attempt count and returned as a
                // success carrying a failure result with code -1.
                continuation.resumeWith(
                    Result.success(
                        PixelCopyCapturePayload(
                            FailureResult(
                                PixelCopyException(
                                    "Measurement collection failed after ${attemptCount.element} attempts: ${failure.message}",
                                    failure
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
        // Every path returns true, so this listener never cancels a draw.
        return true
    }
}
