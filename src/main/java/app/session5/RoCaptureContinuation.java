/*
 * Carries the state for resuming SessionUploader2.fetchUploadTokens; invokeSuspend stores the
 * resumed result and calls it again with three nulls and itself.
 */
package app.session5;

public final class RoCaptureContinuation extends id.c_2 {
    public final SessionUploader2 owner;
    public SessionUploader ref8;
    public String keyName;
    public Object result;
    public int stateBits;

    public RoCaptureContinuation(SessionUploader2 owner, hd.f_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Integer.MIN_VALUE sets only the top bit, keeping the lower bits.
        this.stateBits |= Integer.MIN_VALUE;
        return owner.fetchUploadTokens(null, null, null, this);
    }
}
