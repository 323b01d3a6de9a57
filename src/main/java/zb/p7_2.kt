package zb

import android.view.View

/** Dismisses [view]; true when it did. */
interface p7_2 {
    fun f(view: View): Boolean
}
