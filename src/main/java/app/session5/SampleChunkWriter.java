/*
 * Writes one track's queued ByteBuffers to a file channel one chunk at a time. flushChunk appends
 * the chunk's start position to chunkOffsets and passes each buffer's byte count to
 * sampleSizeTable. It also adds a ChunkEntry whenever the number of buffers per chunk changes.
 * createPixelAspectRatio derives an aspect ratio from the first element of sampleEntries. Neither
 * method adds to chunkBuffers or sampleEntries; both lists are public, and flushChunk clears
 * chunkBuffers after writing.
 */
package app.session5;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public final class SampleChunkWriter {
    public final int timescale;
    public final SampleTracker tracker;
    public final int unitSize;

    // Sample info
    public final int defaultDuration;
    public final int trackId;

    // Output channel
    public final FileChannelWrapper output;

    // Sample data
    public final ArrayList sampleTimes;
    public final androidx.appcompat.app.i sampleSizeTable;
    public final androidx.appcompat.app.i sampleTimeTable;
    public final boolean hasCodecConfig;
    public int sampleCount;
    public long decodeTime;
    // Chunk info
    public final ArrayList chunkBuffers;
    public final util.LongArrayList chunkOffsets;
    public ArrayList sampleSizes;
    public final ArrayList sampleEntries;
    public long startTime;
    public long lastSampleTime;
    public int chunkIndex;
    public final ArrayList syncSamples;
    public int lastSyncSample;
    public int lastSyncIndex;
    public final ArrayList chunkEntries;
    public int lastChunkSize;
    public int chunkCount;
    public long lastTimestamp;
    public boolean hasPendingSamples;
    public long chunkBytes;

    public SampleChunkWriter(FileChannelWrapper ch, int trackId) {
        this.trackId = trackId;
        // These are fixed for every track: a default duration of one and a timescale of 1000.
        this.defaultDuration = 1;
        this.timescale = 1000;
        this.chunkBuffers = new ArrayList();
        this.sampleTimes = new ArrayList();
        // The offset table starts with room for 128 entries and grows by 128 at a time in
        // flushChunk.
        util.LongArrayList offsets = new util.LongArrayList();
        offsets.values = new long[128];
        this.chunkOffsets = offsets;
        this.sampleSizeTable = new androidx.appcompat.app.i(13);
        this.sampleTimeTable = new androidx.appcompat.app.i(13);
        this.syncSamples = new ArrayList();
        this.lastSampleTime = -1L;
        this.sampleCount = 0;
        this.chunkIndex = 0;
        this.lastSyncIndex = -1;
        this.sampleEntries = new ArrayList();
        // -1 means no chunk has been flushed yet, which makes flushChunk add an entry for the
        // first chunk.
        this.lastChunkSize = -1;
        this.chunkEntries = new ArrayList();
        this.chunkCount = 0;
        this.hasCodecConfig = true;
        this.output = ch;
        this.tracker = new SampleTracker();
        this.unitSize = 1;
    }

    /**
     * Reads the aspect ratio from the first sample entry, which must exist or get(0) throws: a
     * video entry's pixel aspect box when it has one, else its own aspect; a non-video entry
     * yields 0:0.
     */
    public final AspectRatio createPixelAspectRatio() {
        ArrayList entries = this.sampleEntries;
        short numerator = 0;
        short denominator;
        if (entries.get(0) instanceof VideoSampleEntry) {
            VideoSampleEntry entry = (VideoSampleEntry) entries.get(0);
            String[] path = new String[]{"pasp"};
            LinkedList found = new LinkedList();
            LinkedList localPath = new LinkedList();
            localPath.add(path[0]);
            Box.collectByPath(entry, localPath, found);
            // Copying into a PixelAspectBox array throws ArrayStoreException if any collected box
            // is not a PixelAspectBox.
            Object[] nodes = found.toArray((Object[]) Array.newInstance(PixelAspectBox.class, 0));

            if ((nodes.length > 0 ? nodes[0] : null) != null) {
                PixelAspectBox pasp = (PixelAspectBox) nodes[0];
                // The spacing values are narrowed to short.
                return new AspectRatio((short) pasp.hSpacing, (short) pasp.vSpacing);
            }

            numerator = entry.aspectWidth;
            denominator = entry.aspectHeight;
        } else {
            denominator = 0;
        }

        return new AspectRatio(numerator, denominator);
    }

    public final void flushChunk(int syncSampleIndex) throws IOException {

        // An empty queue writes nothing: no offset is recorded and chunkCount does not change.
        if (this.chunkBuffers.size() == 0) {
            return;
        } else {
            // The channel position before any write is taken as this chunk's start offset.
            long startOffset = this.output.channel.position();
            util.LongArrayList offsets = this.chunkOffsets;
            long[] values = offsets.values;
            // Grow the offset table by 128 entries when full
            if (offsets.size >= values.length) {
                // Example: when 128 offsets are already stored, the table is copied into a new
                // array of 256 before the 129th offset is added.
                long[] grown = new long[values.length + 128];
                System.arraycopy(values, 0, grown, 0, values.length);
                offsets.values = grown;
            }
            offsets.values[offsets.size++] = startOffset;

            for (Object item : this.chunkBuffers) {
                ByteBuffer buffer = (ByteBuffer) item;
                // The size is read before the write, because writing advances the buffer's
                // position and would leave remaining() at zero.
                this.sampleSizeTable.d(buffer.remaining());
                this.output.channel.write(buffer);
            }

            // Entries are run-length. Chunks of 5, 5 and 3 buffers add entries only for chunk
            // numbers 1 and 3. Each entry gets the 1-based number chunkCount + 1 and its buffer
            // count as sampleCount.
            if (this.lastChunkSize == -1 || this.lastChunkSize != this.chunkBuffers.size()) {
                ArrayList entries = this.chunkEntries;
                long chunkNumber = this.chunkCount + 1;
                int sampleCount = this.chunkBuffers.size();
                entries.add(new ChunkEntry(sampleCount, syncSampleIndex, chunkNumber));
            }

            // These resets run only after every buffer is written. If a write throws, the offset
            // is already recorded and the buffers stay queued.
            this.lastChunkSize = this.chunkBuffers.size();
            ++this.chunkCount;
            this.chunkBytes = 0L;
            this.chunkBuffers.clear();
        }
    }
}
