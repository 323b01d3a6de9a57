package app.session5

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Session time in seconds, from the lifecycle's session clock (0 without one).
 */
class am : () -> Any? {
    override fun invoke(): Any? = (SessionLifecycleManager.instance?.timing?.elapsedMicros() ?: 0L) / 1E06f

    companion object {
        @JvmField
        val a = am()
    }
}

/**
 * True while the lifecycle's session clock runs, that is while a session is recorded.
 */
class cn_2 : () -> Any? {
    override fun invoke(): Any? = SessionLifecycleManager.instance?.timing?.active == true

    companion object {
        @JvmField
        val a = cn_2()
    }
}

/**
 * Counts dropped event properties: [h] for events over the property limit, [b] per drop reason.
 */
class d3_2 {
    val h = AtomicInteger()
    val dropped = ConcurrentHashMap<String, AtomicInteger>()

    fun b(reason: String) {
        dropped.getOrPut(reason) { AtomicInteger() }.incrementAndGet()
    }

    companion object {
        private val instance = d3_2()

        @JvmStatic
        fun n(): d3_2 = instance

        @JvmStatic
        fun j(value: Any?): String = "[" + (value?.javaClass?.simpleName ?: "null") + "] "
    }
}
