/*
 * A capture strategy that never captures: each call reports a failure for the experimental
 * SurfaceControl method and returns a failure-wrapped result without touching the bitmap.
 */
package com.uxcam.screenshot.capture;

import android.graphics.Bitmap;

import app.lifecycle.CaptureReporter;

import com.bumptech.glide.d_2;

import hd.f_2;

import util.lazy.i;

public final class DisabledSurfaceControlStrategy implements  CaptureStrategy {

    /**
     * Always fails: reports the disabled SurfaceControl path and returns a failure result.
     */
    @Override
    public final Object capture(
            FrameCaptureRequest request,
            Bitmap bitmap,
            f_2 continuation) {

        UnsupportedOperationException ex =
                new UnsupportedOperationException("SurfaceControl path disabled by default");

        CaptureReporter.reportFailure(
                CaptureMethod.SURFACE_CONTROL_EXPERIMENTAL, ex
        );

        // A second exception with the same message becomes the returned failure; the reported one
        // is not reused.
        Throwable e= new UnsupportedOperationException("SurfaceControl path disabled by default");

        // The continuation argument is never used, so the result comes straight back from this
        // call.
        Object caste = i.constructor_impl(d_2.j(e));

        return caste;
    }


}
