package kotlinx.coroutines

/**
 * A suspended coroutine waiting to be resumed (project code, named by the shrinker): wraps the
 * CancellableContinuation it resumes.
 */
class k_2(@JvmField val delegate: CancellableContinuation<Unit>) {
    /** Resumes with Unit on the current thread, the dispatcher being the one already running. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun C(dispatcher: CoroutineDispatcher) {
        with(delegate) { dispatcher.resumeUndispatched(Unit) }
    }
}
