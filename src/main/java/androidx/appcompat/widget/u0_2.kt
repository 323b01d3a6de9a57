package androidx.appcompat.widget

/** Told of a new value (an int-valued listener implemented by merged classes). */
interface u0_2 {
    fun f(value: Int)
}
