package androidx.appcompat.app;

/**
 * Two tables under one name, picked by kind: the snapshot table of the marker-based occlusion (slot
 * n - 1 of {@link #c} holds the snapshot drawn under corner pattern n (1..15)), and a growable list of
 * ints in {@link #a}; {@link #b} counts the entries in use.
 */
public final class i {
    public final int kind;
    public int[] a = new int[128];
    public int b;
    public final Object[] c = new Object[15];

    public i(int kind) {
        this.kind = kind;
    }

    /** Appends value, growing the array by 128 entries when full. */
    public void d(int value) {
        if (b >= a.length) {
            int[] grown = new int[a.length + 128];
            System.arraycopy(a, 0, grown, 0, a.length);
            a = grown;
        }
        a[b++] = value;
    }
}
