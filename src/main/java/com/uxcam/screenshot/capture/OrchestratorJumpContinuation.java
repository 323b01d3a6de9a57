/*
 * Suspended state for OcclusionRenderer.drawKeyboardArea: four saved locals, the resume label and
 * the result delivered on resumption.
 */
package com.uxcam.screenshot.capture;

import hd.f_2;

public final class OrchestratorJumpContinuation extends id.c_2 {
    // locals saved across suspension points
    Object savedState0, savedState1, savedState2, savedState3;

    final OcclusionRenderer renderer;

    int label;

     Object result;


    public OrchestratorJumpContinuation(OcclusionRenderer occlusionRenderer, f_2 continuation) {
        super(continuation);
        this.renderer = occlusionRenderer;
    }

    // Resumes drawKeyboardArea with the result of the last suspension.
    @Override
    public final Object invokeSuspend(Object fromRedrawResult) {
        this.result = fromRedrawResult;
        // Setting the sign bit tells the next drawKeyboardArea call that it is a resumption rather
        // than a fresh entry.
        this.label |= Integer.MIN_VALUE;
        return this.renderer.drawKeyboardArea(null, null, this);
    }
}
