package app.dispatch

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.DispatchException

object DispatchSupport {
    /** Dispatches block, wrapping a dispatcher failure in DispatchException. */
    @JvmStatic
    fun safeDispatch(dispatcher: CoroutineDispatcher, context: CoroutineContext, block: Runnable) {
        try {
            dispatcher.dispatch(context, block)
        } catch (e: Throwable) {
            throw DispatchException(e, dispatcher, context)
        }
    }
}
