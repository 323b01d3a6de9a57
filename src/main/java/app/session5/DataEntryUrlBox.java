package app.session5;

import java.nio.ByteBuffer;

import mp4.BoxType;

/**
 * The 'url ' entry of a data reference box: version 0 and the flags, no location.
 */
public final class DataEntryUrlBox extends FullBox {
    public DataEntryUrlBox() {
        super(new BoxType("url "));
    }

    @Override
    public final void writeBody(ByteBuffer buffer) {
        buffer.putInt(flags & 16777215);
    }
}
