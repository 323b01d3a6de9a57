package com.uxcam.screenaction.models

import android.graphics.Rect
import android.view.View
import java.lang.ref.WeakReference

/** A view found under a touch, with its bounds on screen; the view is held weakly. */
class UXCamView(view: View, val rect: Rect) {
    val view: WeakReference<View> = WeakReference(view)
    var position = 0
    var viewName = ""
    var eventType = 0

    /** True when the view can still scroll in either direction. */
    val isScrollable: Boolean
        get() = view.get()?.let {
            it.canScrollVertically(1) || it.canScrollVertically(-1) ||
                it.canScrollHorizontally(1) || it.canScrollHorizontally(-1)
        } ?: false

    /** True when the view reacts to a tap or a long press. */
    fun isResponsive(): Boolean = view.get()?.let { it.isClickable || it.isLongClickable } ?: false

    /** A swipe up moves the content up: true when there is more below. */
    fun isScrollableUp(): Boolean = view.get()?.canScrollVertically(1) ?: false
    fun isScrollableDown(): Boolean = view.get()?.canScrollVertically(-1) ?: false
    fun isScrollableLeft(): Boolean = view.get()?.canScrollHorizontally(1) ?: false
    fun isScrollableRight(): Boolean = view.get()?.canScrollHorizontally(-1) ?: false
}
