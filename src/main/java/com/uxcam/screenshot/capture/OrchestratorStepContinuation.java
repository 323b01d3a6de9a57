/*
 * Suspended state for OcclusionRenderer.drawDetectedRects, with four saved locals. Each
 * invokeSuspend stores the incoming result, flags the label and re-enters drawDetectedRects with
 * three null arguments and itself, handing back whatever it returns.
 */
package com.uxcam.screenshot.capture;

import hd.f_2;

public final class OrchestratorStepContinuation extends id.c_2 {
    Object savedState0, savedState1, savedState2, savedState3;

    final OcclusionRenderer renderer;

    // the sign bit set by invokeSuspend marks a resumption
    int label;

     Object result;


    public OrchestratorStepContinuation(OcclusionRenderer occlusionRenderer, f_2 continuation) {
        super(continuation);
        this.renderer = occlusionRenderer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.renderer.drawDetectedRects(null, null, null, this);
    }
}
