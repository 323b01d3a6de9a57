package androidx.appcompat.widget

import android.view.MenuItem

/** The popup helper that hands menu item clicks to its host's item handler (a.G). */
class g3_2(@JvmField val a: Host) : o_2() {
    class Host(@JvmField val G: ItemHandler)

    fun interface ItemHandler {
        fun a(item: MenuItem): Boolean
    }
}
