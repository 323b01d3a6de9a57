// Stand-in for androidx.media3.exoplayer.hls.HlsMediaPeriod (media3, not served here): the fields read
// by the HLS callback role: pending preparations r, sample stream wrappers t, track groups s, callback q.
package androidx.media3.exoplayer.hls;

import media.SpanCounter;

public class HlsMediaPeriod {
    public interface Callback {
        void onPrepared(HlsMediaPeriod period);

        void onContinueLoading(HlsMediaPeriod period);
    }

    public int r;
    public r_2[] t = new r_2[0];
    public SpanCounter s;
    public Callback q;
}
