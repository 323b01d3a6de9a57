/*
 * Suspended state of OcclusionDetector.collectSnapshots: invokeSuspend stores the delivered value,
 * sets the sign bit of label and re-enters collectSnapshots with null, null, false and 0L plus
 * this object.
 */
package com.uxcam.screenshot.viewocclusion;

public final class ScanContinuation extends id.c_2 {
    public ScanContinuation(OcclusionDetector occlusionDetector, hd.f_2 continuation) {
        super(continuation);
        this.owner = occlusionDetector;
    }

    final OcclusionDetector owner;
    int label;
    Object stateRef0;
    Object result;
    Object stateRef1;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.collectSnapshots(null, null, false, 0L, this);
    }
}
