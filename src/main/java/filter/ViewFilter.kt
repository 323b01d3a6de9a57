package filter

/** The container's view filter; `kind` picks its role. */
class ViewFilter(@JvmField val kind: Int)
