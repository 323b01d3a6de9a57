/*
 * Holds the saved state a suspended drawOverlayWindows call needs between resumptions; only result
 * and label are set in this class, and the other fields are left to drawOverlayWindows.
 */
package com.uxcam.screenshot.capture.pipelines;

/**
 * Suspended state of PixelCopyScreenshotCapture.drawOverlayWindows; invokeSuspend stores the result, flags a
 * resume and re-enters it.
 */
public final class CaptureOverlaysContinuation extends id.c_2 {
    public CaptureOverlaysContinuation(PixelCopyScreenshotCapture pixelCopyScreenshotCapture, hd.f_2 continuation) {
        super(continuation);
        this.owner = pixelCopyScreenshotCapture;
    }

    final PixelCopyScreenshotCapture owner;
    Object stateRef0;
    int label;
    long stateLong;
    Object result;
    Object stateRef1;
    Object stateRef2;
    Object stateRef3;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR-ing in Integer.MIN_VALUE keeps the low bits of label, so a label of 2 becomes
        // 0x80000002.
        this.label |= Integer.MIN_VALUE;
        return this.owner.drawOverlayWindows(null, null, null, this);
    }
}
