package webview.flow;

import callback.ThreeArgCallback;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import app.core.NoResult;

/**
 * Clears the owner of a {@link Mutex} and unlocks it.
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
        // This throws NullPointerException if job is null, before any state changes.
        this.job.getClass();

        AtomicReferenceFieldUpdater updater = Mutex.OWNER_FIELD;
        // The owner field is cleared before unlock, so no owner is recorded once the mutex is
        // released.
        updater.set(this.owner, null);

        this.owner.unlock(null);

        return NoResult.INSTANCE;
    }
}
