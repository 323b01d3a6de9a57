/*
 * Suspended state of LegacyDrawPipeline.capture: invokeSuspend stores the delivered value, sets
 * the sign bit of label and calls capture again with null arguments and this object.
 */
package com.uxcam.screenshot.capture.pipelines;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import util.lazy.i;

public final class LegacyCaptureContinuation extends id.c_2 {
    public LegacyCaptureContinuation(LegacyDrawPipeline legacyDrawPipeline, hd.f_2 continuation) {
        super(continuation);
        this.owner = legacyDrawPipeline;
    }

    final LegacyDrawPipeline owner;
    Object result;
    int label;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object objCaptureSurface = this.owner.capture(null, null, this);
        // A COROUTINE_SUSPENDED marker is passed back as is; any other result goes through
        // i.box_impl.
        return objCaptureSurface == CoroutineSingletons.COROUTINE_SUSPENDED ? objCaptureSurface : i.box_impl(objCaptureSurface);
    }
}
