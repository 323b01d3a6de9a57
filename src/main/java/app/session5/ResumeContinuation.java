/*
 * A continuation frame for the session manager's suspending transition to the failed state. It
 * keeps the step label, the result delivered on resumption, and the values the transition saves in
 * its fields between suspension points.
 */
package app.session5;

import hd.f_2;

import id.c_2;

public final class ResumeContinuation extends c_2 {
    public int label;
    public kotlinx.coroutines.sync.Mutex savedHandle;
    public String savedKey;
    public ErrorCode savedBuffer;
    public SessionLifecycleManager savedState;
    public final SessionLifecycleManager owner;
    public Object result;

    public ResumeContinuation(SessionLifecycleManager sessionLifecycleManager,
                              f_2 completion) {
        super(completion);
        this.owner = sessionLifecycleManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks the frame as resumed, while the low bits still hold the step
        // to continue from.
        this.label |= Integer.MIN_VALUE;
        return this.owner.transitionToFailed(null, null, this);
    }
}
