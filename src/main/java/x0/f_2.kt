package x0

import android.view.accessibility.AccessibilityNodeProvider

/** The platform node provider for [a] before API 26. */
open class f_2(val a: o_2) : AccessibilityNodeProvider()
