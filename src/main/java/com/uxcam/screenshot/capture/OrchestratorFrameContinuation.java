/*
 * Keeps five saved locals, the label and the last result for
 * OcclusionRenderer.drawComposableOcclusions. invokeSuspend records the result, flags the label
 * and re-enters that method with four null arguments and itself, returning what it returns.
 */
package com.uxcam.screenshot.capture;

import hd.f_2;

public final class OrchestratorFrameContinuation extends id.c_2 {
    Object savedState0, savedState1, savedState2, savedState3, savedState4;

    final OcclusionRenderer renderer;

    int label;

     Object result;

     public OrchestratorFrameContinuation(OcclusionRenderer occlusionRenderer, f_2 continuation) {
        super(continuation);
        this.renderer = occlusionRenderer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks this call as a resumption of the state machine
        this.label |= Integer.MIN_VALUE;
        return this.renderer.drawComposableOcclusions(null, null, null, null, this);
    }
}
