package menus

/** Told when a sub-menu opens or a menu closes (menu presenter callback). */
interface MenuPresenterCallback {
    fun onOpenSubMenu(menu: MenuRef): Boolean
    fun onCloseMenu(menu: MenuRef, allMenusAreClosing: Boolean)
}
