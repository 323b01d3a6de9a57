/*
 * Attaches a PreDrawMeasureListener to the given view and forces a draw so the listener fires. It
 * first detaches any listener still pending from an earlier call, so pendingPreDraw tracks at most
 * one registration. A null view or a dead tree observer defers to retryOnFrame instead.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.view.View
import android.view.Window
import com.uxcam.screenshot.capture.FrameCaptureRequest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class PreDrawRegistrationLambda(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val pendingPreDraw: Ref.ObjectRef<ViewRef?>,
    private val pendingPreDrawRetry: Ref.ObjectRef<Any?>,
    private val registerPreDraw: Ref.ObjectRef<(View?) -> Unit>,
    private val window: Window,
    private val request: FrameCaptureRequest,
    private val destinationBitmap: Bitmap,
    private val attemptCount: Ref.IntRef,
    private val capture: PixelCopyScreenshotCapture,
    private val pendingFrameCallback: Ref.ObjectRef<FrameSyncCallback?>,
    private val maxAttempts: Int,
    private val callbackStartTime: Long,
    private val attemptCapture: Ref.ObjectRef<() -> Unit>
) : (View?) -> Unit {

    override fun invoke(view: View?) {
        if (!continuation.isActive) return

        val pending = pendingPreDraw.element
        if (pending != null) {
            // The earlier view may already be gone, in which case there is nothing to detach.
            val pendingView = pending.view.get()
            if (pendingView != null) {
                val pendingObserver = pendingView.viewTreeObserver
                if (pendingObserver.isAlive()) {
                    try {
                        pendingObserver.removeOnPreDrawListener(pending.callback)
                    } catch (_: Exception) {
                    }
                }
            }
        }
        // Cleared even when detaching was skipped, so a stale entry never survives this call.
        pendingPreDraw.element = null

        if (view == null) {
            PixelCopyScreenshotCapture.retryOnFrame(window, pendingPreDrawRetry, registerPreDraw, continuation)
            return
        }

        val observer = view.viewTreeObserver
        // A dead observer throws on addOnPreDrawListener, so it is handled like a missing view.
        if (!observer.isAlive()) {
            PixelCopyScreenshotCapture.retryOnFrame(window, pendingPreDrawRetry, registerPreDraw, continuation)
            return
        }

        val preDrawListener = PreDrawMeasureListener(
            continuation, observer, pendingPreDraw, request, destinationBitmap,
            attemptCount, capture, pendingFrameCallback, maxAttempts, callbackStartTime, attemptCapture, window
        )
        // Recorded before registering so a later call, or the listener itself, can detach or clear
        // it.
        pendingPreDraw.element = ViewRef(view, preDrawListener)
        observer.addOnPreDrawListener(preDrawListener)
        // Requests a redraw on the next animation frame, so onPreDraw fires even if nothing else
        // invalidates the view.
        view.postInvalidateOnAnimation()
    }
}
