package app.session5;

/** Event limits: c events per session, d properties per event, e bytes per property name or value. */
public final class a7_2 {
    public final int c;
    public final int d;
    public final int e;

    public a7_2(int c, int d, int e) {
        this.c = c;
        this.d = d;
        this.e = e;
    }
}
