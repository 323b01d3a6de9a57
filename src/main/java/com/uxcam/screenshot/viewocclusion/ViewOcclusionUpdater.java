/*
 * Runnable that records a view's gesture-blocking choice on its owner: it removes the view from
 * the WeakHashMap c, puts it into the WeakHashMap b as a Meta, then passes the view to r3_2.d and
 * r3_2.c in that order.
 */
package com.uxcam.screenshot.viewocclusion;

import android.view.View;

import androidx.appcompat.widget.r3_2;

import java.util.WeakHashMap;

public final class ViewOcclusionUpdater implements Runnable {
    public final r3_2 owner;
    public final View view;
    public final boolean blockGestures;

    public ViewOcclusionUpdater(final r3_2 owner, final View view, final boolean blockGestures) {
        this.owner = owner;
        this.view = view;
        this.blockGestures = blockGestures;
    }

    @Override
    public final void run() {
        ((WeakHashMap) this.owner.c).remove(this.view);
        ((WeakHashMap) this.owner.b).put(this.view, new Meta(this.blockGestures));
        r3_2.d(this.owner, this.view, this.blockGestures);
        r3_2.c(this.view, this.owner);
    }
}
