/*
 * Keeps two saved locals, the label and the last result for
 * OcclusionSnapshotCollector.buildSnapshot. Each invokeSuspend stores the result, flags the label
 * and calls buildSnapshot again with a null argument and this continuation, returning whatever it
 * returns.
 */
package com.uxcam.screenshot.capture;

import hd.f_2;

public final class DelegatedCallContinuation extends id.c_2 {
     Object result;
     Object savedState0;
     Object savedState1;

     final /* synthetic */ OcclusionSnapshotCollector collector;

     int label;

     public DelegatedCallContinuation(OcclusionSnapshotCollector occlusionSnapshotCollector, f_2 continuation) {
        super(continuation);
        this.collector = occlusionSnapshotCollector;
    }

    @Override
     public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks this call as a resumption of the state machine
        this.label |= Integer.MIN_VALUE;
        return this.collector.buildSnapshot(null, this);
    }
}
