package androidx.media3.common;

/** A timeline period: e its position in the window (us). */
public abstract class o0_2 {
    public long e;

    /** Index of the ad group after the position, or -1. */
    public abstract int b(long positionUs);
}
