/*
 * Lets a suspended drawSurfaceViews call be resumed: invokeSuspend records the delivered value,
 * marks the label and calls back into the owner with this object as its continuation.
 */
package com.uxcam.screenshot.capture.pipelines;

/**
 * Suspended state of PixelCopyScreenshotCapture.drawSurfaceViews; owner is the object the call resumes on.
 */
public final class CaptureBitmapsContinuation extends id.c_2 {
    public CaptureBitmapsContinuation(PixelCopyScreenshotCapture pixelCopyScreenshotCapture, hd.f_2 continuation) {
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

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Both arguments are null, so once resumed drawSurfaceViews has to take its inputs from
        // this object's fields.
        return this.owner.drawSurfaceViews(null, null, this);
    }
}
