/*
 * Wraps one View in a data class, so equality follows that View's equals.
 */
package com.uxcam.screenshot.viewocclusion

import android.view.View

data class ViewRoot(
    val viewRoot: View
)
