/*
 * Bridges an Android PixelCopy completion back to a waiting coroutine by resuming it with whether
 * the copy succeeded.
 */
package com.uxcam.screenshot.capture.pipelines;

import android.view.PixelCopy;

import util.lazy.i;

public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {

    public final kotlinx.coroutines.k_2 continuation;

    public PixelCopyListener(final kotlinx.coroutines.k_2 continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onPixelCopyFinished(final int n) {
        // n is 0 only for PixelCopy.SUCCESS, so any error code passes false to i.constructor_impl.
        this.continuation.delegate.resumeWith(i.constructor_impl(n == 0));
    }
}
