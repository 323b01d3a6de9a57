package androidx.media3.exoplayer;

import com.uxcam.screenaction.log.LogMessage;

/** The number of sample times the remux moved forward to keep them increasing (kind 6). */
public final class x_2 implements LogMessage {
    public final int count;
    public final int kind;

    public x_2(int count, int kind) {
        this.count = count;
        this.kind = kind;
    }

    @Override
    public final String build() {
        return "H264ToMp4Remuxer adjusted " + this.count + " non-increasing sample timestamps";
    }
}
