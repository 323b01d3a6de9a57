package webview.flow;

import callback.ThreeArgCallback;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.sync.Mutex;

/**
 * Forwards calls to a cancellable continuation on behalf of a
 * {@link Mutex}; a resume that is cancelled after it succeeds unlocks the mutex.
 */
public final class CancellableDelegate implements kotlinx.coroutines.j_2, Continuation<Unit> {
    public final Mutex owner;
    public final kotlinx.coroutines.k_2 delegate;

    public CancellableDelegate(Mutex owner, kotlinx.coroutines.k_2 delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }
    
    public final void i(Object continuation) {
        this.delegate.delegate.completeResume(continuation);
    }

    @Override
    public final void resumeWith(Object continuation) {
        this.delegate.delegate.resumeWith(continuation);
    }

    @Override
    public final CoroutineContext getContext() {
        return this.delegate.delegate.getContext();
    }

    public final Object d(Object unit, ThreeArgCallback value) {
        // The handler holds this delegate and its mutex. When invoked, it unlocks.
        ClearOwnerHandler continuation = new ClearOwnerHandler(owner, this);
        Object result = this.delegate.delegate.tryResume((Unit) unit, null, cause -> {
            continuation.invoke(cause, unit, null);
            return Unit.INSTANCE;
        });

        return result;
    }

    @Override
    public final boolean c() {
        return this.delegate.delegate.isActive();
    }
}
