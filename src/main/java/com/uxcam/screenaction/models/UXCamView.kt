package com.uxcam.screenaction.models

import android.graphics.Rect
import android.view.View
import java.lang.ref.WeakReference

/** A view found under a touch, with its bounds on screen; the view is held weakly. */
class UXCamView(view: View, val rect: Rect) {
    val view: WeakReference<View> = WeakReference(view)

    /** True when the view can still scroll in either direction. */
    val isScrollable: Boolean
        get() = view.get()?.let {
            it.canScrollVertically(1) || it.canScrollVertically(-1) ||
                it.canScrollHorizontally(1) || it.canScrollHorizontally(-1)
        } ?: false

    /** True when the view reacts to a tap or a long press. */
    fun isResponsive(): Boolean = view.get()?.let { it.isClickable || it.isLongClickable } ?: false
}
