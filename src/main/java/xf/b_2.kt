package xf

/** Something with a size in bytes. */
interface b_2 {
    fun a(): Long
}
