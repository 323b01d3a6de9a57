/*
 * Serializes an "elst" box from a list of TimeRange edits. The box's text form is the base FullBox
 * text followed by the edits field.
 */
package app.session5;

import mp4.BoxType;

import java.nio.ByteBuffer;

public final class EditListBox extends FullBox {
    public final java.util.ArrayList edits;

    public EditListBox(java.util.ArrayList edits) {
        super(new BoxType("elst"));
        this.edits = edits;
    }

    @Override
    public final void appendTo(StringBuilder builder) {
        super.appendTo(builder);
        builder.append(": ");
        BoxFormatter.appendFields(this, builder, "edits");
    }

    @Override
    public final void writeBody(ByteBuffer buffer) {
        // Only the low 24 bits of flags are kept, so the top byte of this word is always zero.
        buffer.putInt(flags & 16777215);
        // Every element must be a TimeRange, or the cast in the loop throws ClassCastException.
        // The body takes 8 + 12 × n bytes, for example 32 bytes for two edits.
        java.util.List<TimeRange> editList = this.edits;
        buffer.putInt(editList.size());
        for (Object element : editList) {
            TimeRange time = (TimeRange) element;
            // Both long times are narrowed to int, so values beyond the int range wrap.
            buffer.putInt((int) time.startTime);
            buffer.putInt((int) time.endTime);
            // Rate 1.0 in 16.16 fixed point
            buffer.putInt((int) 65536.0F);
        }
    }
}
