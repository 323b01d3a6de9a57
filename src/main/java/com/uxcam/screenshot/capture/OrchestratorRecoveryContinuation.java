package com.uxcam.screenshot.capture;

import hd.f_2;

/**
 * Holds the suspended state of OcclusionRenderer.loadExcludedRects. One saved local, plus the
 * label marking the resume point.
 */
public final class OrchestratorRecoveryContinuation extends id.c_2 {

    Object savedState0;

    final OcclusionRenderer renderer;

    int label;

     Object result;

     public OrchestratorRecoveryContinuation(OcclusionRenderer occlusionRenderer, f_2 continuation) {
        super(continuation);
        this.renderer = occlusionRenderer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks this call as a resumption of the state machine
        this.label |= Integer.MIN_VALUE;
        return this.renderer.loadExcludedRects(null, this);
    }
}
