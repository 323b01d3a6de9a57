/*
 * Keeps a suspended viewBounds call's place: invokeSuspend sets the sign bit of label and
 * re-enters viewBounds with this object as its continuation.
 */
package com.uxcam.screenshot.capture.pipelines;

/**
 * Suspended state of PixelCopyScreenshotCapture.viewBounds, resumed through invokeSuspend with the
 * delivered result.
 */
public final class ViewSizeContinuation extends id.c_2 {
    public ViewSizeContinuation(PixelCopyScreenshotCapture pixelCopyScreenshotCapture, hd.f_2 continuation) {
        super(continuation);
        this.owner = pixelCopyScreenshotCapture;
    }

    final PixelCopyScreenshotCapture owner;
    /**
     * stateRef0 to stateRef3 are untouched in this class and left for viewBounds.
     */
    Object stateRef0;
    int label;
    Object result;
    Object stateRef1;
    Object stateRef2;
    Object stateRef3;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.viewBounds(null, null, this);
    }
}
