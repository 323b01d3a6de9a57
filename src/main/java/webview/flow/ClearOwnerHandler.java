/*
 * Cancellation handler that CancellableDelegate.d builds for a resume. Invoking it unlocks the
 * stored mutex and returns NoResult.INSTANCE, and none of its three arguments are used.
 */
package webview.flow;

import callback.ThreeArgCallback;

import app.core.NoResult;

import kotlinx.coroutines.sync.Mutex;

/**
 * Unlocks a {@link Mutex} (unlock(null) clears its owner).
 */
public final class ClearOwnerHandler implements ThreeArgCallback {
    public final Mutex owner;
    public final CancellableDelegate job;

    public ClearOwnerHandler(Mutex mutex, CancellableDelegate continuation) {
        this.owner = mutex;
        this.job = continuation;
    }
    
    @Override
    public final Object invoke(Object cause, Object arg, Object context) {
        this.job.getClass();

        this.owner.unlock(null);

        return NoResult.INSTANCE;
    }
}
