/*
 * One run of samples sharing a composition offset. The count is fixed, but the offset can be
 * changed after construction.
 */
package app.session5;

public final class CompositionOffsetEntry {

    public final int sampleCount;

    public int sampleOffset;

    public CompositionOffsetEntry(int sampleCount, int sampleOffset) {
        this.sampleCount = sampleCount;
        this.sampleOffset = sampleOffset;
    }
}
