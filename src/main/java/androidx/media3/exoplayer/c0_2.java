package androidx.media3.exoplayer;

/** The player message (what 23) that carries a new on/off value for the playback thread. */
public final class c0_2 {
    public final boolean a;

    public c0_2(boolean a) {
        this.a = a;
    }
}
