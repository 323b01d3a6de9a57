package app.session5;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Open output of a crash-safe sample file (see SampleFileWriter, H264Reader) and its counters.
 */
public final class MediaFileWriter {
    public static final byte[] HEADER_MAGIC = "UXH264".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] MAGIC = HEADER_MAGIC;
    public static final byte[] FOOTER_MAGIC = "UXEND".getBytes(StandardCharsets.US_ASCII);

    public final RandomAccessFile output;
    public final int width;
    public final int height;
    public final int frameRate;
    public boolean headerWritten;
    public boolean finished;
    public int sampleCount;
    public long lastTimestamp;
    public byte[] sampleBuffer;

    public MediaFileWriter(File file, int width, int height, int frameRate) throws IOException {
        this.output = new RandomAccessFile(file, "rw");
        this.output.setLength(0L);
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    /** Closes without a footer, leaving what was written readable up to the last whole sample. */
    public synchronized void close() throws IOException {
        if (!finished) {
            finished = true;
            output.close();
        }
    }
}
