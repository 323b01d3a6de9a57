/*
 * Resumes a suspended displayBounds call: invokeSuspend stores the delivered value in result and
 * calls displayBounds again with this object as its continuation.
 */
package com.uxcam.screenshot.capture.pipelines;

/**
 * Suspended state of PixelCopyScreenshotCapture.displayBounds; the high bit set in invokeSuspend flags a
 * resume.
 */
public final class DisplaySizeContinuation extends id.c_2 {
    public DisplaySizeContinuation(PixelCopyScreenshotCapture pixelCopyScreenshotCapture, hd.f_2 continuation) {
        super(continuation);
        this.owner = pixelCopyScreenshotCapture;
    }

    final PixelCopyScreenshotCapture owner;
    Object stateRef0;
    int label;
    Object stateRef1;
    Object result;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Both arguments are null, so once resumed displayBounds has to rely on this object's
        // fields.
        return this.owner.displayBounds(null, null, this);
    }
}
