/*
 * Suspension state for CancelGateway.reportCancelled, with fields for the session, path, lock,
 * start time and reason kept across a suspension.
 */
package app.session5;

public final class FLoadContinuation extends id.c_2 {
    public CancelGateway flow;
    public int label;
    public String sessionId;
    public String videoPath;
    public Object result;
    public kotlinx.coroutines.sync.Mutex stateMachine;
    public final CancelGateway owner;
    public long startTime;
    public CancelReason uploadInfo;

    public FLoadContinuation(CancelGateway owner, hd.f_2 input) {
        super(input);
        this.owner = owner;
    }

    public final Object invokeSuspend(Object input) {
        this.result = input;
        // Sets the top bit of label and re-enters reportCancelled with nulls and 0L, so the
        // resumed call reads its inputs from this object's fields.
        this.label |= Integer.MIN_VALUE;
        return this.owner.reportCancelled(null, null, null, 0L, this);
    }
}
