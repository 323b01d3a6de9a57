/*
 * Resumes ScreenshotCapturer.captureScreenshot after a suspension. It stores the incoming result,
 * flags the label and re-enters that method with placeholder arguments and itself as continuation;
 * it saves no locals of its own.
 */
package com.uxcam.screenshot.capture;

import hd.f_2;

public final class CaptureTaskContinuation extends id.c_2 {
    Object result;
    int label;

    final ScreenshotCapturer capturer;

    public CaptureTaskContinuation(ScreenshotCapturer screenshotCapturer, f_2 continuation) {
        super(continuation);
        this.capturer = screenshotCapturer;
    }


    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;

        // marks this call as a resumption of the state machine
        this.label |= Integer.MIN_VALUE;
        return this.capturer.captureScreenshot(null, null, 0, 0, null, null, null, null, false, null, this);
    }
}
