package app.session5;

/** One sample-to-chunk run: from chunk firstChunk on, each chunk holds sampleCount samples of entry sampleDescriptionIndex. */
public final class ChunkEntry {
    public final int sampleCount;
    public final int sampleDescriptionIndex;
    public final long firstChunk;

    public ChunkEntry(int sampleCount, int sampleDescriptionIndex, long firstChunk) {
        this.sampleCount = sampleCount;
        this.sampleDescriptionIndex = sampleDescriptionIndex;
        this.firstChunk = firstChunk;
    }
}
