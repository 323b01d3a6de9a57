package androidx.appcompat.app;

/** A growable list of ints; kind tells which table it is. */
public final class i {
    public final int kind;
    public int[] a = new int[128];
    public int b;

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
