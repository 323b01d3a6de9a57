/*
 * Keeps the locals of SessionContextInitializer.save (name, path, context, cursor) while it is
 * suspended. invokeSuspend stores the resumed value, sets the sign bit of labelBits and calls save
 * again with null and this object.
 */
package app.session5;

public final class SaveContinuation extends id.c_2 {
    public final SessionContextInitializer owner;
    public Object cursor;
    public String name;
    public String path;
    public SessionContext context;
    public Object result;
    public int labelBits;
    public SaveContinuation(SessionContextInitializer initializer, hd.f_2 completion) {
        super(completion);
        this.owner = initializer;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        int bits = this.labelBits;
        this.labelBits = bits | Integer.MIN_VALUE;
        return this.owner.save(null, this);
    }
}
