/*
 * Carries the state for resuming SessionLifecycleManager.resolveSessionAction; invokeSuspend
 * stores the resumed result and calls that method again with null, 0 and itself.
 */
package app.session5;

public final class PkFirstContinuation extends id.c_2 {
    public final SessionLifecycleManager owner;
    public kotlinx.coroutines.sync.Mutex typeRef;
    public SessionLifecycleManager pkRef;
    public String keyName;
    public int index;
    public Object result;
    public int stateBits;

    public PkFirstContinuation(SessionLifecycleManager owner, hd.f_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Integer.MIN_VALUE sets only the top bit, keeping the lower state bits.
        this.stateBits |= Integer.MIN_VALUE;
        return owner.resolveSessionAction(null, 0, this);
    }
}
