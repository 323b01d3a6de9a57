/*
 * Box whose body is whatever remains in the held ByteBuffer, copied into the output each time
 * writeBody runs.
 */
package app.session5;

import mp4.BoxType;

import java.nio.ByteBuffer;

public final class ByteBufferAtom extends Box {
    public final ByteBuffer buffer;

    public ByteBufferAtom(BoxType type, ByteBuffer buffer) {
        super(type);
        this.buffer = buffer;
    }

    @Override // app.session5.Box
    public final void writeBody(ByteBuffer out) {
        RecordingUtils.copyBufferRemaining(out, this.buffer);
    }
}
