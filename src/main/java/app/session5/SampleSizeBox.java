/*
 * An MP4 "stsz" box that lists one explicit size per sample. Its body holds version and flags, a
 * zero default size, the sample count, then each size as a 32-bit integer.
 */
package app.session5;

import mp4.BoxType;

import java.nio.ByteBuffer;

public final class SampleSizeBox extends FullBox {
    public final int[] sampleSizes;


    public SampleSizeBox(int[] sampleSizes) {
        super(new BoxType("stsz"));
        this.sampleSizes = sampleSizes;
    }

    @Override
    public final void writeBody(ByteBuffer byteBuffer) {
        // Masking flags to 24 bits leaves the top byte, the version, at zero.
        byteBuffer.putInt(this.flags & 0xffffff);
        byteBuffer.putInt(0);
        int[] iArr = this.sampleSizes;
        byteBuffer.putInt(iArr.length);
        for (int i : iArr) {
            byteBuffer.putInt((int) i);
        }
    }
}
