/*
 * Suspension state for CancelGateway.dispatchOutcome, keeping the session, reason, identifier and
 * timestamp across a suspension point.
 */
package app.session5;

public final class FStoreContinuation extends id.c_2 {
    public Object sessionId;
    public CancelGateway source;
    public CancelReason uploadInfo;
    public SessionIdentifier videoInfo;
    public long timestamp;
    public int label;
    public Object result;
    public final CancelGateway target;

    public FStoreContinuation(CancelGateway target, hd.f_2 input) {
        super(input);
        this.target = target;
    }

    public final Object invokeSuspend(Object input) {
        this.result = input;
        // Sets the top bit of label and re-enters dispatchOutcome with nulls and 0L, leaving this
        // object's fields as the only source of the resumed call's inputs.
        this.label |= Integer.MIN_VALUE;
        return this.target.dispatchOutcome(null, null, null, 0L, this);
    }
}
