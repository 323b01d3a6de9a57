/*
 * Handles the end of one PixelCopy attempt and finishes the suspended capture by resuming its
 * continuation. On success it moves to the main thread, waits briefly for WebView rects, refreshes
 * or reuses the owner's cached rects, merges them into the snapshot, builds the ancestry map and
 * optionally applies scroll compensation. A failed copy, a failed post-processing step or an
 * exceeded compensation re-runs attemptCapture through CaptureRetryTask while attemptCount is
 * below maxAttempts. Failures are reported inside a successful Result as a FailureResult payload,
 * never as an exception. attemptCount is only read here, so the bound on retries depends on the
 * code that runs attemptCapture.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.PixelCopy
import com.uxcam.screenshot.capture.FrameCaptureRequest
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

internal class PixelCopyCallback(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val attemptCount: Ref.IntRef,
    private val maxAttempts: Int,
    private val owner: PixelCopyScreenshotCapture,
    private val measurement: FrameMeasurement,
    private val request: FrameCaptureRequest,
    private val destinationBitmap: Bitmap,
    private val attemptCapture: Ref.ObjectRef<() -> Unit>
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        // The continuation may already be cancelled or resumed; resuming it again would throw, so
        // a late callback is ignored.
        if (!continuation.isActive) {
            return
        }
        if (copyResult == PixelCopy.SUCCESS) {
            // Main.immediate runs the block at once when already on the main thread; the new scope
            // is not tied to the continuation's job.
            CoroutineScope(Dispatchers.Main.immediate).launch {
                // Checked again because the continuation can be cancelled between the callback and
                // the start of this coroutine.
                if (!continuation.isActive) {
                    return@launch
                }
                try {
                    // Taken before the WebView wait so compensateScroll sees the delay that the
                    // wait added.
                    val postStartTime = SystemClock.uptimeMillis()
                    val deferredRects = measurement.webViewDeferred
                    val sameFrameRects =
                        deferredRects?.let { withTimeoutOrNull(300L) { it.await() } }
                    val postCaptureRects =
                        if (!sameFrameRects.isNullOrEmpty()) {
                            // Fresh rects replace the cache, and their WebView ids are stored for
                            // the later hasSameWebViews comparison.
                            owner.snapshotViews = sameFrameRects
                            owner.webViewHashes = sameFrameRects.map { it.webViewId }.toSet()
                            val hashCount = owner.webViewHashes?.size
                            sameFrameRects
                        } else if (
                            owner.snapshotViews == null || !owner.hasSameWebViews(request)
                        ) {
                            // Reached when nothing is cached or hasSameWebViews is false. The
                            // cache is cleared and no WebView rects are merged.
                            if (owner.snapshotViews != null) {
                                owner.snapshotViews = null
                                owner.webViewHashes = null
                            }
                            null
                        } else {
                            // Cached rects from an earlier frame are reused when the owner reports
                            // the same WebViews for this request.
                            val hashCount = owner.snapshotViews?.size
                            owner.snapshotViews
                        }

                    val mergedSnapshot =
                        measurement.snapshot?.let { snapshot ->
                            if (postCaptureRects != null) {
                                snapshot.withWebViewRects(postCaptureRects)
                            } else {
                                snapshot
                            }
                        }
                    // A failed ancestry lookup falls back to an empty map
                    val parentMap =
                        if (mergedSnapshot == null) {
                            emptyMap()
                        } else {
                            try {
                                // Already on the main thread here, so Main.immediate runs
                                // mapParentHierarchy without another dispatch.
                                withContext(Dispatchers.Main.immediate) {
                                    mapParentHierarchy(mergedSnapshot, owner)
                                }
                            } catch (e: Exception) {
                                emptyMap()
                            }
                        }
                    val finalMeasure =
                        measurement.copy(snapshot = mergedSnapshot, ancestryByViewId = parentMap)
                    val compensation =
                        if (owner.options.enableScrollDeltaCompensation) {
                            owner.compensateScroll(finalMeasure, request, postStartTime)
                        } else {
                            // With compensation off, the snapshot passes through with a zero
                            // offset and exceeded false, so no scroll-driven retry can happen.
                            CompensationResult(mergedSnapshot, 0.0f, false)
                        }
                    // An exceeded compensation retries at once, with no delay; once attempts run
                    // out, the bitmap is accepted even though compensation was exceeded.
                    if (
                        compensation.exceeded && attemptCount.element < maxAttempts
                    ) {
                        owner.getMainHandler().post(CaptureRetryTask(attemptCapture, 4))
                        return@launch
                    }

                    continuation.resumeWith(
                        Result.success(
                            PixelCopyCapturePayload(
                                SuccessResult(destinationBitmap),
                                compensation.snapshot
                            )
                        )
                    )
                } catch (exception: Exception) {
                    // Retry later, or report the failure once attempts run out
                    if (attemptCount.element < maxAttempts) {
                        // The delay grows by 50 ms per attempt: attemptCount 1 waits 50 ms, 3
                        // waits 150 ms, and 0 retries without waiting.
                        val delayMs = (attemptCount.element * 50L)
                        owner.getMainHandler().postDelayed(CaptureRetryTask(attemptCapture, 5), delayMs)
                    } else {
                        // Here the FailureResult gets 0 where the copy-failure path below passes
                        // the PixelCopy status.
                        val failure =
                            PixelCopyException(
                                "PixelCopy post-processing failed after ${attemptCount.element} attempts: ${exception.message}",
                                exception
                            )
                        continuation.resumeWith(
                            Result.success(
                                PixelCopyCapturePayload(
                                    FailureResult(failure, 0, attemptCount.element),
                                    null
                                )
                            )
                        )
                    }
                }
            }
            // Stops here so the retry and failure handling below, which are only for non-success
            // statuses, never run after a successful copy.
            return
        }

        // Same linear backoff as the post-processing path: attemptCount times 50 ms.
        if (attemptCount.element < maxAttempts) {
            val handler = owner.getMainHandler()
            val nextDelay = attemptCount.element * 50L
            handler.postDelayed(CaptureRetryTask(attemptCapture, 6), nextDelay)
            return
        }

        val failure =
            PixelCopyException("PixelCopy failed after ${attemptCount.element} attempts: $copyResult")
        continuation.resumeWith(
            Result.success(
                PixelCopyCapturePayload(
                    FailureResult(failure, copyResult, attemptCount.element),
                    null
                )
            )
        )
    }
}
