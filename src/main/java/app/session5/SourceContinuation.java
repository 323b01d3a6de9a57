/*
 * Holds the locals of SessionLifecycleManager.verificationFailed across a suspension. When
 * resumed, it calls that method again with itself as the continuation.
 */
package app.session5;

/** Continuation state for SessionLifecycleManager.verificationFailed. */
public final class SourceContinuation extends id.c_2 {

    public SessionLifecycleManager manager;
    public String firstText;
    public ErrorCode errorCode;
    public String secondText;
    public kotlinx.coroutines.sync.Mutex mutex;

    public Object result;

    public int label;
    public final SessionLifecycleManager owner;

    public SourceContinuation(SessionLifecycleManager owner, hd.f_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override // id.c_2
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit keeps the low 31 bits of label, so label 1 becomes
        // Integer.MIN_VALUE + 1. The call passes null for its three leading arguments.
        this.label |= Integer.MIN_VALUE;
        return this.owner.verificationFailed(null, null, null, this);
    }
}
