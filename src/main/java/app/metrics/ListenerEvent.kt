package app.metrics

/** A player listener event of the given [kind], sent through the analytics collector. */
class ListenerEvent(@JvmField val kind: Int)
