package bc

/** Describes tapped views through [viewDescriber]. */
class ViewInspector(val viewDescriber: Any)
