/*
 * Counts one capture attempt and posts a TaskRunner built from registerPreDraw and the window to
 * the main handler. If posting throws, it retries with linear backoff until maxAttempts, then
 * resumes the continuation with a failure payload.
 */
package com.uxcam.screenshot.capture.pipelines

import android.os.Handler
import android.view.View
import android.view.Window
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import app.runtime.TaskRunner

class PixelCopyScheduleAction(
    private val continuation: CancellableContinuation<PixelCopyCapturePayload>,
    private val attemptCount: Ref.IntRef,
    private val mainHandler: Handler,
    private val maxAttempts: Int,
    private val capture: PixelCopyScreenshotCapture,
    private val registerPreDraw: Ref.ObjectRef<(View?) -> Unit>,
    private val window: Window,
    private val attemptCapture: Ref.ObjectRef<() -> Unit>
) : () -> Unit {

    override fun invoke() = schedule()

    fun schedule() {
        // Does nothing, not even counting, once the continuation is finished or cancelled.
        if (!continuation.isActive) return
        // The count rises before posting, so the first attempt is 1 and the backoff below is never
        // zero.
        attemptCount.element += 1
        try {
            mainHandler.post(TaskRunner(registerPreDraw, 3, window, false))
        } catch (e: Exception) {
            if (!continuation.isActive) return
            // For example, with maxAttempts 3, failures on attempts 1 and 2 retry after 50 and 100
            // ms, while a failure on attempt 3 ends with a failure result.
            if (attemptCount.element < maxAttempts) {
                capture.getMainHandler().postDelayed(
                    CaptureRetryTask(attemptCapture, 3),
                    50L * attemptCount.element
                )
            } else {
                continuation.resumeWith(
                    Result.success(
                        PixelCopyCapturePayload(
                            FailureResult(
                                PixelCopyException(
                                    "PixelCopy scheduling failed after ${attemptCount.element} attempts: ${e.message}",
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
