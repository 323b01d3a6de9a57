/*
 * Lets a suspended selectSurfacePlans call resume: invokeSuspend sets the sign bit of label and
 * calls selectSurfacePlans again with this object as its continuation.
 */
package com.uxcam.screenshot.capture.pipelines;

/**
 * Suspended state of PixelCopyScreenshotCapture.selectSurfacePlans; result holds the value delivered on
 * resume.
 */
public final class CollectWindowsContinuation extends id.c_2 {
    public CollectWindowsContinuation(PixelCopyScreenshotCapture pixelCopyScreenshotCapture, hd.f_2 continuation) {
        super(continuation);
        this.owner = pixelCopyScreenshotCapture;
    }

    final PixelCopyScreenshotCapture owner;
    /**
     * stateRef0 and stateBoolean are not used in this class; they are left for selectSurfacePlans.
     */
    Object stateRef0;
    int label;
    boolean stateBoolean;
    Object result;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.selectSurfacePlans(null, this);
    }
}
