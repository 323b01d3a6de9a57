package com.google.android.material.internal

import android.view.View
import animation.InsetsCompat

/** Window insets listener: returns the insets left for the children. */
interface i {
    fun onApplyWindowInsets(v: View, rootWindowInsets: InsetsCompat): InsetsCompat
}
