package com.uxcam.screenshot.capture

import android.graphics.RectF
import android.view.View
import java.lang.ref.WeakReference

/**
 * An immutable snapshot of one composable node's rectangle and metadata.
 *
 * @property identifier The underlying element.
 * @property windowRect The element's rectangle in window space.
 * @property parentX X position of the parent.
 * @property parentY Y position of the parent.
 * @property hasParentOffset Whether the parent sits away from the window origin.
 * @property viewRef Weak reference to the underlying view, if any.
 */
data class ComposeRectSnapshot(
    val identifier: Any,
    val windowRect: RectF,
    val parentX: Float,
    val parentY: Float,
    val hasParentOffset: Boolean,
    val viewRef: WeakReference<View>?,
)
