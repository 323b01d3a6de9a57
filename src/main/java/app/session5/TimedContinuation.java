/*
 * Carries the state for resuming FlagHolder.awaitDelay; invokeSuspend stores the resumed result,
 * sets the top bit of stateBits and calls awaitDelay again with 0 and itself.
 */
package app.session5;

public final class TimedContinuation extends id.c_2 {
    public final FlagHolder owner;
    public FlagHolder sourceRef;
    public long delayMillis;
    public Object result;
    public int stateBits;

    public TimedContinuation(FlagHolder owner, hd.f_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.stateBits |= Integer.MIN_VALUE;
        return owner.awaitDelay(0L, this);
    }
}
