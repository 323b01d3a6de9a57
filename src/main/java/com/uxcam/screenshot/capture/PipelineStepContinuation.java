/*
 * Resumes OcclusionRectCollector.fetchOcclusionRects after a suspension. Unlike the instance-call
 * siblings, it calls that method statically, passing the owning collector, a null argument and
 * itself, and it saves no locals.
 */
package com.uxcam.screenshot.capture;

import hd.f_2;

public final class PipelineStepContinuation extends id.c_2 {
     int label;

     Object result;

     final /* synthetic */ OcclusionRectCollector collector;

     public PipelineStepContinuation(OcclusionRectCollector occlusionRectCollector, f_2 continuation) {
        super(continuation);
        this.collector = occlusionRectCollector;
    }

    @Override
     public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks this call as a resumption of the state machine
        this.label |= Integer.MIN_VALUE;
        return OcclusionRectCollector.fetchOcclusionRects(this.collector, null, this);
    }
}
