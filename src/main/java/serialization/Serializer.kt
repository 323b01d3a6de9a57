package serialization

/** The container's serializer; `kind` picks its role (23: session files, 25: the shared one). */
class Serializer(@JvmField val kind: Int)
