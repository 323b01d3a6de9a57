/*
 * Suspension state for SessionLifecycleManager.ackServiceStarted, keeping a lease and a mutex
 * across a suspension point.
 */
package app.session5;

public final class PkContinuation extends id.c_2 {
    public Object result;
    public int label;
    public StartLease uploadTarget;
    public kotlinx.coroutines.sync.Mutex continuation;
    public final SessionLifecycleManager target;
    public SessionLifecycleManager source;

    public PkContinuation(SessionLifecycleManager target, hd.f_2 input) {
        super(input);
        this.target = target;
    }

    public final Object invokeSuspend(Object input) {
        this.result = input;
        // Sets the top bit of label and re-enters ackServiceStarted with a null argument, so the
        // resumed call reads its inputs from these fields.
        this.label |= Integer.MIN_VALUE;
        return this.target.ackServiceStarted(null, this);
    }
}
