package kotlinx.coroutines.flow

import java.util.concurrent.atomic.AtomicReference

/** A state value with compare-and-set; null is stored as the flow's null marker. */
class l0_2<T>(initial: Any?) {
    private val state = AtomicReference<Any?>(initial ?: kotlinx.coroutines.flow.internal.c_2.b)

    /** The current value (null for the marker). */
    fun e(): Any? = state.get().takeIf { it !== kotlinx.coroutines.flow.internal.c_2.b }

    /** Sets [update] if the stored value is [expect]; either may be given as the marker. */
    fun f(expect: Any?, update: Any?): Boolean {
        val marker = kotlinx.coroutines.flow.internal.c_2.b
        val current = state.get()
        val wanted = expect ?: marker
        if (current != wanted) return false
        return state.compareAndSet(current, update ?: marker)
    }
}
