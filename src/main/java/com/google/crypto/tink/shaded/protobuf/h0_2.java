package com.google.crypto.tink.shaded.protobuf;

/**
 * Builder of a protobuf-lite message: {@link #b} is the message being built. Once {@link #c()} has
 * handed it out, {@link #f()} copies it, so a built message never changes.
 */
public abstract class h0_2 {
    public Object b;
    private boolean built;

    protected h0_2(Object message) {
        this.b = message;
    }

    /** Call before every write through {@link #b}. */
    public final void f() {
        if (built) {
            b = copy(b);
            built = false;
        }
    }

    public final Object c() {
        built = true;
        return b;
    }

    protected abstract Object copy(Object message);
}
