package com.uxcam.screenshot.capture;

import hd.f_2;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import util.lazy.i;

/**
 * Resumes FrameCapturer.awaitCapture. Unlike its siblings, it boxes a completed value with
 * i.box_impl before returning it upward.
 */
public final class CaptureDispatchContinuation extends id.c_2 {

     int label;
    Object result;


    final FrameCapturer capturer;


    public CaptureDispatchContinuation(FrameCapturer frameCapturer, f_2 continuation) {
        super(continuation);
        this.capturer = frameCapturer;

    }

    @Override
    public final Object invokeSuspend(Object partialResult) {
        this.result = partialResult;
        // marks this call as a resumption of the state machine
        this.label |= Integer.MIN_VALUE;
        Object suspended = this.capturer.awaitCapture(null, this);

        if (suspended == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return suspended;  // Return suspended marker without boxing
        }

        // Box the completed result and pass it upwards
        return i.box_impl(suspended);
    }
}
