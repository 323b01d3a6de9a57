/*
 * Carries the suspended state of SessionManager3.enqueueSession (manager, cursor, mutex) across
 * suspensions. invokeSuspend records the resumed result, sets the sign bit of labelBits and
 * re-enters enqueueSession with a null argument and this object.
 */
package app.session5;


public final class RecoveryContinuation extends id.c_2 {
    public final SessionManager3 owner;
    public Object value;
    public SessionManager3 source;
    public Object result;
    public Object cursor;
    public int labelBits;
    public kotlinx.coroutines.sync.Mutex lock;
    public RecoveryContinuation(SessionManager3 manager, hd.f_2 completion) {
        super(completion);
        this.owner = manager;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        int bits = this.labelBits;
        this.labelBits = bits | Integer.MIN_VALUE;
        return this.owner.enqueueSession(null, this);
    }
}
