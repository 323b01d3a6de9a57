/*
 * Carries the state for resuming SessionManager3.verifyQueuedSession; invokeSuspend stores the
 * resumed result and calls that method again with null and itself.
 */
package app.session5;

public final class RlResumeContinuation extends id.c_2 {
    public final SessionManager3 owner;
    public SessionManager3 rlRef;
    public RecordingStart vfRef;
    public Object firstResult;
    public String tag;
    public String keyName;
    public Object result;
    public int stateBits;

    public RlResumeContinuation(SessionManager3 owner, hd.f_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Integer.MIN_VALUE sets only the top bit, keeping the lower state bits.
        this.stateBits |= Integer.MIN_VALUE;
        return owner.verifyQueuedSession(null, this);
    }
}
