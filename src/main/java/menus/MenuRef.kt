package menus

/** A menu: its root menu, and closing it. */
interface MenuRef {
    fun rootMenu(): MenuRef
    fun close(allMenusAreClosing: Boolean)
}
