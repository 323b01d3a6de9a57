package com.uxcam.screenaction.models

import android.view.View
import java.lang.ref.WeakReference

/**
 * A composable to occlude: its bounds ([x], [y], [right], [bottom]) local to the compose view,
 * which sits at ([parentX], [parentY]) in its window.
 */
class OccludeComposable(
    val view: WeakReference<View>,
    val x: Float,
    val y: Float,
    val right: Float,
    val bottom: Float,
    val parentX: Float,
    val parentY: Float,
    val identifier: Any,
)
