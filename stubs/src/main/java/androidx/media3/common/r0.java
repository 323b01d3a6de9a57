// Stand-in for media3's TrackGroup (named androidx.media3.common.r0 in this code; media3 is not served
// here): one group of tracks, held by the HLS period roles; type is its track type.
package androidx.media3.common;

public class r0 {
    public int type;
}
