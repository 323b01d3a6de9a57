package androidx.appcompat.app;

/**
 * Snapshot table of the marker-based occlusion: slot n - 1 of {@link #c} holds the snapshot drawn
 * under corner pattern n (1..15); {@link #b} counts the slots in use.
 */
public final class i {
    public int b;
    public final Object[] c = new Object[15];

    public i(int kind) {
    }
}
