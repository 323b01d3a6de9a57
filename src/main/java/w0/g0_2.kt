package w0

import android.view.View
import android.view.WindowInsetsController

/** A window insets controller from API 30: the view it came from ([h]) or the controller itself ([i]). */
class g0_2(val a: View?) {
    var h: View? = null
    var i: WindowInsetsController? = null
}
