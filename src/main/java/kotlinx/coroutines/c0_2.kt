package kotlinx.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The shrunk coroutine-scope helpers: make a scope, cancel one, launch in one. */
object c0_2 {
    @JvmStatic
    fun b(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    @JvmStatic
    fun e(scope: CoroutineScope) = scope.cancel()

    /** Launches block in scope; a null context means the scope's own. */
    @JvmStatic
    fun n(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, mask: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, block = block)
}
