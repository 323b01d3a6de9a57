package menus

import android.view.MenuItem

/** Told when a menu changes or one of its items is selected (menu builder callback). */
interface MenuViewCallback {
    fun onMenuUpdated(menu: MenuRef)
    fun onMenuItemSelected(menu: MenuRef, item: MenuItem): Boolean
}
