// Stand-in for a media3 name/value entry (named androidx.media3.common.q in this code; media3 is not
// served here): the two strings StorageCipherHandler (kind 7) formats as "a: b".
package androidx.media3.common;

public final class q {
    public final String a;
    public final String b;

    public q(String a, String b) {
        this.a = a;
        this.b = b;
    }
}
