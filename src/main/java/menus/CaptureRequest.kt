package menus

/** A sub-menu opened from [item] (by its id) of [parentMenu]. */
class CaptureRequest(@JvmField val item: Item, @JvmField val parentMenu: MenuRef) : MenuRef {
    class Item(@JvmField val id: Int)

    override fun rootMenu(): MenuRef = parentMenu.rootMenu()

    override fun close(allMenusAreClosing: Boolean) {
        parentMenu.close(allMenusAreClosing)
    }
}
