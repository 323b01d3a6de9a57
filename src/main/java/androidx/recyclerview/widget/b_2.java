package androidx.recyclerview.widget;

/** A frozen video frame: its encoded sample (a) and the time in ms it is shown until (b). */
public final class b_2 {
    public final Object a;
    public long b;

    public b_2(Object a, long b) {
        this.a = a;
        this.b = b;
    }
}
