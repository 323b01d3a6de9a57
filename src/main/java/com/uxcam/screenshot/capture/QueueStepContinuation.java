/*
 * Keeps four saved locals, the label and the last result for OcclusionRectFetcher.fetchRects.
 * invokeSuspend records the result, flags the label and calls fetchRects again with a null
 * argument and itself.
 */
package com.uxcam.screenshot.capture;

import hd.f_2;

public final class QueueStepContinuation extends id.c_2 {
    Object savedState0, savedState1, savedState2, savedState3;

    final OcclusionRectFetcher fetcher;

    int label;
    Object result;

    public QueueStepContinuation(OcclusionRectFetcher occlusionRectFetcher, f_2 continuation) {
        super(continuation);
        this.fetcher = occlusionRectFetcher;
    }


    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks this call as a resumption of the state machine
        this.label |= Integer.MIN_VALUE;
        return this.fetcher.fetchRects(null, this);
    }
}
