package selection

/** A set of selected types (bits), created with [flags] and [initial] selected type. */
class SelectionHolder(@JvmField val flags: Byte, initial: Int) {
    @JvmField
    var selected: Int = 1 shl initial

    fun select(type: Int) {
        selected = selected or (1 shl type)
    }
}
