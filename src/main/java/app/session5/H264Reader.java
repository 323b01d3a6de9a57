/*
 * Opens a recorded H264 sample file for reading. It first checks a magic-tagged, versioned header
 * that holds the frame size, the NAL length size and two codec-specific data blocks. It then looks
 * for a 17-byte trailer at the end of the file to learn where the sample data stops. After
 * construction the pointer sits on the first sample byte, and dataEnd is the trailer offset when
 * the trailer is valid, or the file length otherwise.
 */
package app.session5;

import com.uxcam.screenaction.log.Verbose;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class H264Reader implements Closeable {
    public final RandomAccessFile file;
    public final long dataEnd;
    public final codec.H264Config header;

    public static final byte[] H264_MAGIC = "UXH264".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] END_MARKER = "UXEND".getBytes(StandardCharsets.US_ASCII);

    public H264Reader(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            this.header = readHeader(raf);
            // readHeader leaves the pointer just past csd1, which is where the sample data begins.
            long sampleDataStart = raf.getFilePointer();
            long fileLength = raf.length();
            androidx.appcompat.app.p0_2 result = readTrailer(raf, fileLength, sampleDataStart);
            this.file = raf;
            this.dataEnd = result.a ? result.b : fileLength;
            // readTrailer moves the pointer to the end of the file, so it is rewound to the first
            // sample here.
            raf.seek(sampleDataStart);
        } catch (Throwable throwable) {
            // The file is closed on any failure. A close error is only logged, so the original
            // exception is still the one thrown.
            try {
                raf.close();
            } catch (IOException closeError) {
                Verbose.debugW(new FailureLogMessage(closeError, 0), Verbose.LogTag.SCREEN_RECORDING);
            }
            throw throwable;
        }
    }

    public static codec.H264Config readHeader(RandomAccessFile raf) throws IOException {
        byte[] magicBuffer = new byte[H264_MAGIC.length];
        raf.readFully(magicBuffer);

        for (int i = 0; i < H264_MAGIC.length; i++) {
            if (magicBuffer[i] != H264_MAGIC[i]) {
                throw new IOException("Invalid H264 header magic");
            }
        }

        short version = raf.readShort();
        if (version != 1) {
            throw new IOException(text.TextFormat.concat("Unsupported H264 header version: ", version));
        }

        int width = raf.readInt();
        int height = raf.readInt();
        int nalLengthSize = raf.readInt();
        // This header int is read and discarded.
        raf.readInt();

        int csd0Length = raf.readInt();
        // Each length is capped at 65536 bytes, so a corrupt header cannot force a huge
        // allocation.
        if (csd0Length < 0 || csd0Length > 65536) {
            throw new IOException(text.TextFormat.concat("Invalid csd0 length: ", csd0Length));
        }
        byte[] csd0 = new byte[csd0Length];
        if (csd0Length > 0) {
            raf.readFully(csd0);
        }

        int csd1Length = raf.readInt();
        if (csd1Length < 0 || csd1Length > 65536) {
            throw new IOException(text.TextFormat.concat("Invalid csd1 length: ", csd1Length));
        }
        byte[] csd1 = new byte[csd1Length];
        if (csd1Length > 0) {
            raf.readFully(csd1);
        }

        return new codec.H264Config(width, height, nalLengthSize, csd0, csd1);
    }

    /**
     * The a flag of the returned pair says whether the trailer is valid, and b holds its start
     * offset. The trailer layout is an int sample count, a long duration in microseconds, then the
     * 5-byte end marker, 17 bytes in all.
     */
    public static androidx.appcompat.app.p0_2 readTrailer(RandomAccessFile raf, long fileLength, long sampleDataStart) throws IOException {
        androidx.appcompat.app.p0_2 result = new androidx.appcompat.app.p0_2();
        result.a = false;
        result.b = 0L;
        byte[] writerMagic = MediaFileWriter.MAGIC;

        // The file is too short to hold a trailer after the header. For example, if samples start
        // at 60 and the file is 70 bytes long, then 70 < 77 and no trailer is used.
        if (fileLength < sampleDataStart + 17L) {
            return result;
        }

        long trailerOffset = fileLength - 17L;
        raf.seek(trailerOffset);
        int sampleCount = raf.readInt();
        long durationUs = raf.readLong();
        byte[] endMarker = new byte[END_MARKER.length];
        raf.readFully(endMarker);

        for (int i = 0; i < END_MARKER.length; i++) {
            if (endMarker[i] != END_MARKER[i]) {
                return result;
            }
        }

        // Both values must be non-negative. Zero samples requires zero duration. The duration may
        // not exceed 2,592,000,000,000 µs, which is 30 days.
        if (sampleCount >= 0 && durationUs >= 0L
                && (sampleCount != 0 || durationUs <= 0L)
                && durationUs <= 2592000000000L) {
            long sampleDataLength = Math.max(0L, fileLength - sampleDataStart);
            // The count may be at most one sample per 16 bytes of data. For example, 1,600 bytes
            // after the header allow at most 100 samples.
            long maxSamples = sampleDataLength / 16L;

            if (sampleCount <= maxSamples) {
                result.a = true;
                result.b = trailerOffset;
            }
        }

        return result;
    }

    @Override
    public final void close() throws IOException {
        file.close();
    }
}
