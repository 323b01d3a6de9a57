/*
 * Carries a suspended composeFrame call between resumptions: invokeSuspend keeps the delivered
 * value in result, sets the sign bit of label and re-enters composeFrame.
 */
package com.uxcam.screenshot.capture.pipelines;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import util.lazy.i;

/**
 * Suspended state of PixelCopyScreenshotCapture.composeFrame.
 */
public final class CaptureFrameContinuation extends id.c_2 {
    public CaptureFrameContinuation(PixelCopyScreenshotCapture pixelCopyScreenshotCapture, hd.f_2 continuation) {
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
        this.label |= Integer.MIN_VALUE;
        // All three object arguments are null and the long is 0L, so the resumed composeFrame has
        // to draw its values from this object's fields.
        Object objCaptureFrame = this.owner.composeFrame(null, null, null, 0L, this);
        return objCaptureFrame == CoroutineSingletons.COROUTINE_SUSPENDED ? objCaptureFrame : i.box_impl(objCaptureFrame);
    }
}
