package androidx.window.core

import callbacks.Executor
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/** Proxy handler of a java.util.function.Consumer: an "accept" of the expected type runs [callback]. */
class c_2(private val consumerType: kotlin.jvm.internal.d_2, private val callback: Executor) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
        val value = args?.firstOrNull()
        return when {
            method.name == "accept" && args?.size == 1 && consumerType.jClass.isInstance(value) -> {
                callback.execute(Runnable { })
                null
            }
            method.name == "equals" && args?.size == 1 -> proxy === value
            method.name == "hashCode" && args.isNullOrEmpty() -> System.identityHashCode(proxy)
            method.name == "toString" && args.isNullOrEmpty() -> "ConsumerProxy@" + Integer.toHexString(System.identityHashCode(proxy))
            else -> throw UnsupportedOperationException("Unexpected method call object:$proxy, method: $method, args: $args")
        }
    }
}
