/*
 * Carries the state for resuming SessionLifecycleManager.shouldProceed2; invokeSuspend stores the
 * resumed result and calls that method again with null and itself.
 */
package app.session5;

public final class PkSyncContinuation extends id.c_2 {
    public final SessionLifecycleManager owner;
    public kotlinx.coroutines.sync.Mutex ceRef;
    public SessionLifecycleManager pkRef;
    public String keyName;
    public Object result;
    public int stateBits;

    public PkSyncContinuation(SessionLifecycleManager owner, hd.f_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Integer.MIN_VALUE sets only the top bit, keeping the lower state bits.
        this.stateBits |= Integer.MIN_VALUE;
        return owner.shouldProceed2(null, this);
    }
}
