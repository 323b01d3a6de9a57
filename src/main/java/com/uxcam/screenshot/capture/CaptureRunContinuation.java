package com.uxcam.screenshot.capture;

import coroutines.Continuation;

/**
 * Holds the suspended state of FrameCapturer.captureWithFallback: savedState0 to savedState5 keep
 * its locals across suspensions, and label records where to resume.
 */
public final class CaptureRunContinuation extends coroutineimpl.ContinuationImpl {
    Object savedState0, savedState1, savedState2, savedState3, savedState4, savedState5;

     final /* synthetic */ FrameCapturer frameCapturer;

     int label;

     Object result;

     public CaptureRunContinuation(FrameCapturer frameCapturer, Continuation continuation) {
        super(continuation);
        this.frameCapturer = frameCapturer;
    }

    @Override
     public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks this call as a resumption of the state machine
        this.label |= Integer.MIN_VALUE;
        return FrameCapturer.captureWithFallback(this.frameCapturer, null, null, null, null, null, null, this);
    }
}
