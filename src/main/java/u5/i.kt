package u5

/** A byte source read big-endian: one byte, two bytes, a run of bytes, or a skip. */
interface i {
    fun d(): Short

    fun g(): Int

    fun h(length: Int, buffer: ByteArray): Int

    fun skip(delta: Long): Long
}
