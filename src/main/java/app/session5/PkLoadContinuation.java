/*
 * Suspension state for SessionLifecycleManager.cancelCompleted2, keeping a session id and a mutex
 * across a suspension point.
 */
package app.session5;

public final class PkLoadContinuation extends id.c_2 {
    public Object result;
    public int label;
    public String sessionId;
    public kotlinx.coroutines.sync.Mutex continuation;
    public final SessionLifecycleManager target;
    public SessionLifecycleManager tokenSource;

    public PkLoadContinuation(SessionLifecycleManager target, hd.f_2 input) {
        super(input);
        this.target = target;
    }

    public final Object invokeSuspend(Object input) {
        this.result = input;
        // Sets the top bit of label and re-enters cancelCompleted2 with a null argument, so the
        // resumed call works from this object's fields.
        this.label |= Integer.MIN_VALUE;
        return this.target.cancelCompleted2(null, this);
    }
}
