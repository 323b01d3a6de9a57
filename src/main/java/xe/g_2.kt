package xe

/** Something that can be written as an encoded value ([b]). */
interface g_2 {
    fun b(): u_2
}
