package webview.flow;

import callback.ThreeArgCallback;

import com.google.common.base.o_2;

import coroutine.RunContext;

import dispatch.QueueSegment;

import kotlinx.coroutines.d2_2;

/**
 * Forwards calls to a cancellable continuation on behalf of a
 * {@link Mutex}; a successful resume clears the mutex owner.
 */
public final class CancellableDelegate implements kotlinx.coroutines.j_2, d2_2 {
    public final Mutex owner;
    public final kotlinx.coroutines.k_2 delegate;

    public CancellableDelegate(Mutex owner, kotlinx.coroutines.k_2 delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }
    
    @Override
    public final void a(QueueSegment segment, int position) {
        // Segment and position are passed through unchanged.
        this.delegate.a(segment, position);
    }

    @Override
    public final void i(Object continuation) {
        this.delegate.i(continuation);
    }

    @Override
    public final void resumeWith(Object continuation) {
        this.delegate.resumeWith(continuation);
    }

    @Override
    public final RunContext getContext() {
        // The context is read straight from the delegate's field, not through a call.
        return this.delegate.e;
    }

    @Override
    public final o_2 d(Object unit, ThreeArgCallback value) {
        Mutex mutex = owner;

        // The handler holds this delegate and its mutex. When invoked, it clears the owner and
        // unlocks.
        ClearOwnerHandler continuation = new ClearOwnerHandler(owner, this);
        o_2 result = this.delegate.E(unit, continuation);

        // Only a non-null result clears the owner here. A null result leaves the owner field
        // unchanged.
        if (result != null) {
            Mutex.OWNER_FIELD.set(mutex, null);
        }

        return result;
    }

    @Override
    public final boolean c() {
        return this.delegate.c();
    }
}
