/*
 * Pairs a view with the ViewSource that marked it and a blockGestures flag, compared by value as a
 * data class.
 */
package com.uxcam.screenshot.viewocclusion

import android.view.View

internal data class SensitiveView(
    val view: View,
    val source: ViewSource,
    val blockGestures: Boolean,
)
