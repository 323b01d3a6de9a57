package k4

import android.view.View

/** A window insets controller before API 30, working on [a]. */
class u_2(val a: View)
