/*
 * Carries the state for resuming SessionStopper.awaitStop; invokeSuspend stores the resumed result
 * and calls that method again with null and itself.
 */
package app.session5;

public final class PnStartContinuation extends id.c_2 {
    public final SessionStopper owner;
    public kotlinx.coroutines.sync.Mutex ceRef;
    public SessionStopper pnRef;
    public String keyName;
    public Object result;
    public int stateBits;

    public PnStartContinuation(SessionStopper owner, hd.f_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Integer.MIN_VALUE sets only the top bit, keeping the lower state bits.
        this.stateBits |= Integer.MIN_VALUE;
        return owner.awaitStop(null, this);
    }
}
