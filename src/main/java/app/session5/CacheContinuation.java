/*
 * Resumes a suspended FrameFeeder.feed call: invokeSuspend stores the resumed value, sets the sign
 * bit of state and re-enters feed with this object.
 */
package app.session5;

public final class CacheContinuation extends id.c_2 {
    public final FrameFeeder source;
    public Object result;
    public int state;
    public CacheContinuation(FrameFeeder feeder, hd.f_2 completion) {
        super(completion);
        this.source = feeder;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        int bits = this.state;
        this.state = bits | Integer.MIN_VALUE;
        return this.source.feed(null, this);
    }
}
