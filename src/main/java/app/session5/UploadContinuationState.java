package app.session5;

public final class UploadContinuationState extends id.c_2 {
    public int stateBits;
    public Object result;
    public Exception error;
    public SessionContext step;
    public SessionManager manager;
    public final SessionManager owner;

    public UploadContinuationState(SessionManager owner, hd.f_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks a resumption; clearSession receives this object and reads its saved
        // step, manager and result.
        this.stateBits |= Integer.MIN_VALUE;
        return this.owner.clearSession(null, null, this);
    }
}
