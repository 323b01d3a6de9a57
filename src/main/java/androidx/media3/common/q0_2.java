package androidx.media3.common;

/** A media timeline. */
public abstract class q0_2 {
    /** Index of the period with this uid, or -1. */
    public abstract int b(Object uid);

    /** Whether the timeline is empty. */
    public abstract boolean p();

    /** Uid of the period at this index. */
    public abstract Object l(int periodIndex);

    /** Fills and returns the period at this index. */
    public abstract o0_2 f(int periodIndex, o0_2 period, boolean setIds);
}
