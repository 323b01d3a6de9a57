/*
 * Suspension state for CancelGateway.cancelSession; its public fields keep values across a
 * suspension point.
 */
package app.session5;

public final class FContinuation extends id.c_2 {
    public Object sessionState;
    public final CancelGateway target;
    public Object gestureTrail;
    public int label;
    public Object result;
    public Object videoInfo;
    public Object uploadTokens;
    public Object tokenStore;

    public FContinuation(CancelGateway target, hd.f_2 input) {
        super(input);
        this.target = target;
    }

    public final Object invokeSuspend(Object input) {
        this.result = input;
        // Sets the top bit of label, then re-enters cancelSession with null arguments and this
        // object, so the resumed call can only work from these fields.
        this.label |= Integer.MIN_VALUE;
        return this.target.cancelSession(null, null, null, this);
    }
}
