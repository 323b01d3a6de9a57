/*
 * Writes the body of an ISO base media 'stts' box. The body is the version-and-flags word, the
 * entry count, then each entry's sample count and sample duration, in array order.
 */
package app.session5;

import mp4.BoxType;

import java.nio.ByteBuffer;

public final class TimeToSampleBox extends FullBox {

    public final TimeToSampleEntry[] entries;

    public TimeToSampleBox(TimeToSampleEntry[] entries) {
        super(new BoxType("stts"));
        this.entries = entries;
    }

    @Override // app.session5.Box
    public final void writeBody(ByteBuffer out) {
        // version 0 in the top byte, flags in the lower 24 bits
        out.putInt(this.flags & 16777215);
        TimeToSampleEntry[] timeToSampleTable = this.entries;
        // Worked size: 3 entries take 4 + 4 + 3 × 8 = 32 bytes. An empty array still writes 8
        // bytes, with a count of 0.
        out.putInt(timeToSampleTable.length);
        for (TimeToSampleEntry timeToSampleTable2 : timeToSampleTable) {
            out.putInt(timeToSampleTable2.sampleCount);
            out.putInt(timeToSampleTable2.sampleDuration);
        }
    }
}
