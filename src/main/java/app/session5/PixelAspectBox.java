package app.session5;

import java.nio.ByteBuffer;

/** 'pasp': the pixel aspect ratio, horizontal over vertical spacing. */
public final class PixelAspectBox extends Box {
    public int hSpacing;
    public int vSpacing;

    public PixelAspectBox() {
        super(new mp4.BoxType("pasp"));
    }

    @Override
    public void writeBody(ByteBuffer stream) {
        stream.putInt(hSpacing);
        stream.putInt(vSpacing);
    }
}
