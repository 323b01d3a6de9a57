package kotlinx.coroutines

import kotlin.coroutines.CoroutineContext

/** A dispatcher failed in isDispatchNeeded or dispatch (newer kotlinx-coroutines have it). */
class DispatchException(
    override val cause: Throwable,
    dispatcher: CoroutineDispatcher,
    context: CoroutineContext,
) : Exception("Coroutine dispatcher $dispatcher threw an exception, context = $context", cause)
