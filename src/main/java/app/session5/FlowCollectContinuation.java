/*
 * Holds the suspended locals of CancelGateway.reportFailed (tag, session, strings, mutex, flag)
 * between suspension points. invokeSuspend saves the resumed value, sets the sign bit of labelBits
 * and calls reportFailed again with placeholder arguments and this object.
 */
package app.session5;


public final class FlowCollectContinuation extends id.c_2 {
    public final CancelGateway source;
    public CancelGateway owner;
    public Object pendingResult;
    public int labelBits;
    public String tag;
    public CancelReason session;
    public String result;
    public String token;
    public kotlinx.coroutines.sync.Mutex lock;
    public boolean done;
    public FlowCollectContinuation(CancelGateway gateway, hd.f_2 completion) {
        super(completion);
        this.source = gateway;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.pendingResult = $result;
        int bits = this.labelBits;
        this.labelBits = bits | Integer.MIN_VALUE;
        return this.source.reportFailed(null, null, null, null, false, this);
    }
}
