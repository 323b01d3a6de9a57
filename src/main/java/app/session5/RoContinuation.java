/*
 * Carries the state for resuming SessionUploader2.uploadSessionAsync; invokeSuspend stores the
 * resumed result and calls it again with null and itself.
 */
package app.session5;

public final class RoContinuation extends id.c_2 {
    public final SessionUploader2 owner;
    public String textArg;
    public Object result;
    public int stateBits;

    public RoContinuation(SessionUploader2 owner, hd.f_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Integer.MIN_VALUE sets only the top bit.
        this.stateBits |= Integer.MIN_VALUE;
        return owner.uploadSessionAsync(null, this);
    }
}
