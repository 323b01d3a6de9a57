/*
 * Holds the suspended state of FrameCapturer.captureWithFallback: six saved locals, the resume
 * label and the last result.
 */
package com.uxcam.screenshot.capture;

import hd.f_2;

public final class CaptureRunContinuation extends id.c_2 {
    Object savedState0, savedState1, savedState2, savedState3, savedState4, savedState5;

     final /* synthetic */ FrameCapturer frameCapturer;

     int label;

     Object result;

     public CaptureRunContinuation(FrameCapturer frameCapturer, f_2 continuation) {
        super(continuation);
        this.frameCapturer = frameCapturer;
    }

    @Override
     public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks this call as a resumption of the state machine
        this.label |= Integer.MIN_VALUE;
        // Every argument is passed as null, so the resumed captureWithFallback call must take its
        // state from this continuation.
        return this.frameCapturer.captureWithFallback(null, null, null, null, null, null, this);
    }
}
