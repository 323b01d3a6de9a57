package vc

/** A state: name, detail, value, temporary flag, its nano timestamp, settings and an extra. */
class a_2(
    val a: String?,
    val b: String?,
    val c: Long?,
    val d: Boolean,
    val e: Long,
    val f: c_2?,
    val g: String?
)
