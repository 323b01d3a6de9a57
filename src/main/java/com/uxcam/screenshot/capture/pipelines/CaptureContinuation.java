/*
 * Resumes a suspended PixelCopyScreenshotCapture.capture call by storing the delivered value,
 * setting the sign bit of label and calling capture again with this object.
 */
package com.uxcam.screenshot.capture.pipelines;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import util.lazy.i;

/**
 * Suspended state of PixelCopyScreenshotCapture.capture.
 */
public final class CaptureContinuation extends id.c_2 {
    public CaptureContinuation(PixelCopyScreenshotCapture pixelCopyScreenshotCapture, hd.f_2 continuation) {
        super(continuation);
        this.owner = pixelCopyScreenshotCapture;
    }

    final PixelCopyScreenshotCapture owner;
    int label;
    Object result;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object objCaptureSurface = this.owner.capture(null, null, this);
        // COROUTINE_SUSPENDED is returned untouched so the caller sees the call is still pending;
        // any other result is passed through i.box_impl first.
        return objCaptureSurface == CoroutineSingletons.COROUTINE_SUSPENDED ? objCaptureSurface : i.box_impl(objCaptureSurface);
    }
}
