// Stand-in for media3's HlsSampleStreamWrapper (named androidx.media3.exoplayer.hls.r_2 in this code;
// media3 is not served here): its prepared track groups I, read after b() asserts preparation.
package androidx.media3.exoplayer.hls;

import media.SpanCounter;

public class r_2 {
    public SpanCounter I = new SpanCounter(new androidx.media3.common.r0[0]);
    public boolean prepared;

    public void b() {
        if (!prepared) {
            throw new IllegalStateException();
        }
    }
}
