package mapping

/** Holds a map copied by the kind 22 delegate. */
class MapHolder(@JvmField val map: Map<Any?, Any?>)
