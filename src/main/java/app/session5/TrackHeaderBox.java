/*
 * FullBox whose body is a flags word followed by four zero shorts, 12 bytes in all.
 */
package app.session5;

import mp4.BoxType;

import java.nio.ByteBuffer;

public final class TrackHeaderBox extends FullBox {
    public TrackHeaderBox(BoxType type) {
        super(type);
    }

    @Override
    public final void writeBody(ByteBuffer buffer) {
        // The mask keeps only the low 24 bits of flags, so the top byte is always 0.
        buffer.putInt(this.flags & 16777215);
        short zero = (short)0;
        buffer.putShort(zero);
        buffer.putShort(zero);
        buffer.putShort(zero);
        buffer.putShort(zero);
    }
}
