package webview.flow;

import callback.ThreeArgCallback;

import app.core.NoResult;

import kotlinx.coroutines.sync.Semaphore;

/**
 * Three-argument callback whose action is selected by {@link #kind}.
 */
public final class DispatchCallback implements ThreeArgCallback {
    public final int kind;
    public final Object target;

    public DispatchCallback(Object owner, int i) {
        this.kind = i;
        this.target = owner;
    }
    
    @Override
    public final Object invoke(Object cause, Object arg, Object context) {
        // Only the default kind uses cause. arg and context are ignored by both kinds.
        switch (kind) {
            case 0:
            {
                Semaphore value = (Semaphore) this.target;
                value.release();
            }
            break;

            default:
            {
                // The default kind forwards cause to ActionCallback and drops its return value, so
                // NoResult.INSTANCE is always returned.
                ActionCallback value = (ActionCallback) this.target;
                value.invoke(cause);
            }
        }

        return NoResult.INSTANCE;
    }
}
