package androidx.media3.exoplayer;

import androidx.media3.common.q0_2;

/** The player read by the media period tracking role. */
public interface j0_2 {
    /** Current timeline. */
    q0_2 x();

    /** Current period index. */
    int u();

    /** Whether an ad is playing. */
    boolean D();

    /** Ad group index of the playing ad. */
    int r();

    /** Ad index in its group of the playing ad. */
    int s();

    /** Content position (ms). */
    long v();
}
