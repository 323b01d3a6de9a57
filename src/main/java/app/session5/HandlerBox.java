/*
 * Serializes a handler ('hdlr') full box body: the flags word, handler type, handler name, the
 * string "appl", two zero words and an empty string.
 */
package app.session5;

import java.nio.ByteBuffer;

import mp4.BoxType;

public final class HandlerBox extends FullBox {
    public final String handlerType;
    public final String handlerName;

    public HandlerBox(String handlerType, String handlerName) {
        super(new BoxType("hdlr"));
        this.handlerType = handlerType;
        this.handlerName = handlerName;
    }

    @Override
    public final void writeBody(ByteBuffer buf) {
        // Masking to 24 bits makes the leading version byte zero.
        buf.putInt(flags & 0xffffff);
        buf.put(RecordingUtils.stringToBytes(handlerType));
        buf.put(RecordingUtils.stringToBytes(handlerName));
        buf.put(RecordingUtils.stringToBytes("appl"));
        buf.putInt(0);
        buf.putInt(0);
        buf.put(RecordingUtils.stringToBytes(""));
    }
}
