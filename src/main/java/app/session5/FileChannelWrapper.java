/*
 * Exposes a FileChannel through the generic byte-channel interfaces, passing close, isOpen, read
 * and write straight to it with no buffering or state of its own.
 */
package app.session5;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public final class FileChannelWrapper implements ByteChannel, Channel, Closeable, ReadableByteChannel, WritableByteChannel {

    /**
     * The wrapper holds no state apart from this channel. Closing the wrapper closes this channel,
     * and any other holder of the channel sees it closed too.
     */
    public final FileChannel channel;

    public FileChannelWrapper(FileChannel channel) {
        this.channel = channel;
    }

    @Override // java.nio.channels.Channel, java.io.Closeable
    public final void close() throws IOException {
        this.channel.close();
    }

    @Override // java.nio.channels.Channel
    public final boolean isOpen() {
        return this.channel.isOpen();
    }

    @Override // java.nio.channels.ReadableByteChannel
    public final int read(ByteBuffer dst) throws IOException {
        // Returns the channel's own count, including -1 at end of file. It reads from and advances
        // the channel's current position.
        return this.channel.read(dst);
    }

    @Override // java.nio.channels.WritableByteChannel
    public final int write(ByteBuffer src) throws IOException {
        return this.channel.write(src);
    }
}
