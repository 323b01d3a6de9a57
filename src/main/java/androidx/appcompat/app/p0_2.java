package androidx.appcompat.app;

/** Result of H264Reader.readTrailer: a (valid trailer found) and b (offset where the sample data ends). */
public final class p0_2 {
    public boolean a;
    public long b;
}
