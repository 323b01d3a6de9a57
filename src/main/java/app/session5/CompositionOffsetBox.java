/*
 * Writes the body of an ISO base media 'ctts' box. The body is the version-and-flags word, the
 * entry count, then one sample count and sample offset pair per entry, in array order.
 */
package app.session5;

import mp4.BoxType;

import java.nio.ByteBuffer;

public final class CompositionOffsetBox extends FullBox {

    public final CompositionOffsetEntry[] entries;

    public CompositionOffsetBox(CompositionOffsetEntry[] entries) {
        super(new BoxType("ctts"));
        this.entries = entries;
    }

    @Override // app.session5.Box
    public final void writeBody(ByteBuffer out) {
        // version 0 in the top byte, flags in the lower 24 bits
        out.putInt(this.flags & 16777215);
        CompositionOffsetEntry[] compositionOffsetTable = this.entries;
        // Worked size: 2 entries need 4 + 4 + 2 × 8 = 24 bytes. If out has less room, putInt
        // throws BufferOverflowException.
        out.putInt(compositionOffsetTable.length);
        for (CompositionOffsetEntry compositionOffsetTable2 : compositionOffsetTable) {
            out.putInt(compositionOffsetTable2.sampleCount);
            out.putInt(compositionOffsetTable2.sampleOffset);
        }
    }
}
