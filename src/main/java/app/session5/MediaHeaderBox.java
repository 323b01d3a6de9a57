/*
 * Writes an "mdhd" box holding creation and modification times, a timescale and a duration, and
 * lists its fields in the box's text form.
 */
package app.session5;

import mp4.BoxType;

import java.nio.ByteBuffer;

public final class MediaHeaderBox extends FullBox {
    public final long created;
    public final long modified;
    public final int timescale;
    public final long duration;

    public MediaHeaderBox(int timescale, long duration, long created, long modified) {
        super(new BoxType("mdhd"));
        this.timescale = timescale;
        this.duration = duration;
        this.created = created;
        this.modified = modified;
    }

    @Override
    public final void appendTo(StringBuilder builder) {
        super.appendTo(builder);
        builder.append(": ");
        BoxFormatter.appendFields(this, builder, "created", "modified", "timescale", "duration", "language", "quality");
    }

    @Override
    public final void writeBody(ByteBuffer buffer) {
        // Only the low 24 bits of flags are kept, leaving the top byte zero.
        buffer.putInt(flags & 16777215);
        // Both times pass through TimeConverter.toBoxTime before being written as 32-bit values.
        buffer.putInt(TimeConverter.toBoxTime(this.created));
        buffer.putInt(TimeConverter.toBoxTime(this.modified));
        buffer.putInt(this.timescale);
        // The long duration is narrowed to int, so values above 2147483647 wrap. With the two
        // trailing zero shorts, the body is 24 bytes in all.
        buffer.putInt((int) this.duration);
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
    }
}
