package com.uxcam.screenshot.capture;

import coroutines.Continuation;

/**
 * Holds the suspended state of OcclusionRectCollector.fetchOcclusionRects. It saves no locals,
 * only the label and the last result.
 */
public final class PipelineStepContinuation extends coroutineimpl.ContinuationImpl {
     int label;

     Object result;

     final /* synthetic */ OcclusionRectCollector collector;

     public PipelineStepContinuation(OcclusionRectCollector occlusionRectCollector, Continuation continuation) {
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
