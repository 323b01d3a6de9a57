package com.google.android.material.internal

import android.view.View
import androidx.core.view.WindowInsetsCompat

/** Window insets listener: returns the insets left for the children. */
interface i {
    fun onApplyWindowInsets(v: View, rootWindowInsets: WindowInsetsCompat): WindowInsetsCompat
}
