package androidx.appcompat.widget

import menus.MenuPresenterCallback
import menus.MenuRef

/** Action menu presenter state: the menu it shows [c], the opened sub-menu item id [y], its callback [e]. */
class l_2 {
    @JvmField
    var c: MenuRef? = null

    @JvmField
    var y: Int = 0

    @JvmField
    var e: MenuPresenterCallback? = null
}
