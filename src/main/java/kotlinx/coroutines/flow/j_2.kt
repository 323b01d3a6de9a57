package kotlinx.coroutines.flow

/** Makes state values. */
object j_2 {
    @JvmStatic
    fun b(initial: Any?): l0_2<Any?> = l0_2(initial)

    @JvmStatic
    fun a(): h0_2 = h0_2()
}
