package com.uxcam.screenshot.capture.pipelines;

import android.view.View;

import java.lang.ref.WeakReference;

// Pairs a view, held weakly, with its listener
public final class ViewRef {
    public final PreDrawMeasureListener callback;
    /**
     * Held weakly so the view can be collected; get() may return null while callback stays held.
     */
    public final WeakReference<View> view;

    public ViewRef(View view, PreDrawMeasureListener callback) {
        this.callback = callback;
        this.view = new WeakReference<>(view);
    }
}
