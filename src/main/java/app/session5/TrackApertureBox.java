/*
 * Serializes a full box holding a track's width and height, typed 'clef' by default or by any
 * given type.
 */
package app.session5;

import java.nio.ByteBuffer;

import mp4.BoxType;

public class TrackApertureBox extends FullBox {
    public final float width;
    public final float height;

    public TrackApertureBox(int width, int height) {
        super(new BoxType("clef"));
        this.width = (float) width;
        this.height = (float) height;
    }

    public TrackApertureBox(BoxType type, int width, int height) {
        super(type);
        this.width = (float) width;
        this.height = (float) height;
    }

    @Override
    public final void writeBody(ByteBuffer buf) {
        buf.putInt(flags & 0xffffff);
        // Written as 16.16 fixed point: a width of 1280 becomes 1280 * 65536 = 83886080.
        buf.putInt((int) (width * 65536));
        buf.putInt((int) (height * 65536));
    }
}
