/*
 * Writes encoded video samples to a file in a simple binary layout through a MediaFileWriter,
 * locking on that writer for every operation. setFormat must come first: its first call writes a
 * header with width, height, frame rate, the constant 1000000, and the format's two codec data
 * blocks, each prefixed by its length. writeSample then appends records of timestamp, int
 * argument, length and payload, counting samples and keeping the last timestamp. Samples that
 * arrive before the header are dropped with a debug log. finish writes a footer of count, last
 * timestamp and a magic marker, but only if a header was written; it then syncs and closes the
 * stream.
 */
package app.session5;

import android.media.MediaFormat;

import app.ui.ExceptionLogMessage;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class SampleFileWriter implements VideoFileWriter {
    /**
     * Set only when finish completes without throwing; after that, both finish and close return at
     * once.
     */
    public boolean closed = false;

    public final File file;

    public final MediaFileWriter writer;

    public SampleFileWriter(File file, int i, int i2, int i3) throws IOException {
        this.file = file;
        File parentFile = file.getParentFile();
        // Missing parent directories are created first so the file can be created inside them.
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        this.writer = new MediaFileWriter(file, i, i2, i3);
    }

    @Override
    public final File getFile() {
        return this.file;
    }

    @Override
    public final void finish() throws IOException {
        if (this.closed) {
            return;
        }
        MediaFileWriter writer = this.writer;
        synchronized (writer) {
            // The writer's own finished flag means the footer, sync and close run at most once for
            // that writer.
            if (!writer.finished) {
                // A file that never received a header gets no footer; it is still synced and
                // closed.
                if (writer.headerWritten) {
                    writer.output.writeInt(writer.sampleCount);
                    writer.output.writeLong(writer.lastTimestamp);
                    writer.output.write(MediaFileWriter.FOOTER_MAGIC);
                }
                writer.finished = true;
                writer.sampleBuffer = null;
                // Forces the written bytes to the storage device before the stream is closed.
                writer.output.getFD().sync();
                writer.output.close();
            }
        }
        this.closed = true;
    }

    @Override
    public final void close() {
        if (this.closed) {
            return;
        }
        try {
            this.writer.close();
        } catch (Exception e) {
            // A failure while closing is logged and swallowed, so close never throws.
            Verbose.debugW(new ExceptionLogMessage(9, e), Verbose.LogTag.SCREEN_RECORDING);
        }
    }

    @Override
    public final void setFormat(MediaFormat mediaFormat) throws IOException {
        byte[] byteArray;
        ByteBuffer byteBuffer = mediaFormat.getByteBuffer("csd-0");
        ByteBuffer byteBuffer2 = mediaFormat.getByteBuffer("csd-1");
        // A missing csd-0 or csd-1 buffer is written as a zero-length block, so the header layout
        // stays the same.
        if (byteBuffer == null) {
            byteArray = new byte[0];
        } else {
            // Reading through a duplicate leaves the position of the format's own buffer
            // unchanged.
            ByteBuffer byteBufferDuplicate = byteBuffer.duplicate();
            byteArray = new byte[byteBufferDuplicate.remaining()];
            byteBufferDuplicate.get(byteArray);
        }
        byte[] byteArray2;
        if (byteBuffer2 == null) {
            byteArray2 = new byte[0];
        } else {
            ByteBuffer byteBufferDuplicate2 = byteBuffer2.duplicate();
            byteArray2 = new byte[byteBufferDuplicate2.remaining()];
            byteBufferDuplicate2.get(byteArray2);
        }
        MediaFileWriter writer = this.writer;
        synchronized (writer) {
            // Only the first call writes a header; later calls do nothing.
            if (!writer.headerWritten) {
                writer.output.write(MediaFileWriter.HEADER_MAGIC);
                writer.output.writeShort(1);
                writer.output.writeInt(writer.width);
                writer.output.writeInt(writer.height);
                writer.output.writeInt(writer.frameRate);
                writer.output.writeInt(1000000);
                writer.output.writeInt(byteArray.length);
                writer.output.write(byteArray);
                writer.output.writeInt(byteArray2.length);
                writer.output.write(byteArray2);
                writer.headerWritten = true;
                return;
            }
        }
    }

    @Override
    public final void writeSample(long j, ByteBuffer byteBuffer, int i) throws IOException {
        MediaFileWriter writer = this.writer;
        synchronized (writer) {
            if (writer.headerWritten) {
                // Empty samples are skipped and not counted.
                if (!byteBuffer.hasRemaining()) {
                    return;
                }
                int remaining = byteBuffer.remaining();
                byte[] sampleBuffer = writer.sampleBuffer;
                // Grow the reusable buffer to the next power of two, at least 64 KiB.
                if (sampleBuffer == null || sampleBuffer.length < remaining) {
                    // Example: 100000 bytes gives highestOneBit(99999) = 65536, doubled to 131072.
                    // Exactly 131072 gives the same result, because subtracting one stops a power
                    // of two from doubling. A 1-byte sample gives 0, raised to the 65536 minimum.
                    writer.sampleBuffer = new byte[Math.max(65536, Integer.highestOneBit(remaining - 1) << 1)];
                }
                // Copying from a slice leaves the caller's buffer position unchanged.
                byteBuffer.slice().get(writer.sampleBuffer, 0, remaining);
                writer.output.writeLong(j);
                writer.output.writeInt(i);
                writer.output.writeInt(remaining);
                writer.output.write(writer.sampleBuffer, 0, remaining);
                writer.sampleCount++;
                writer.lastTimestamp = j;
                return;
            }
            Verbose.debugW(new CodedLogMessage(17), Verbose.LogTag.SCREEN_RECORDING);
        }
    }
}
