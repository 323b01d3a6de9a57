/*
 * One run of samples sharing a duration, kept as an immutable count and duration pair.
 */
package app.session5;

public final class TimeToSampleEntry {

    public final int sampleCount;

    public final int sampleDuration;

    public TimeToSampleEntry(int sampleCount, int sampleDuration) {
        this.sampleCount = sampleCount;
        this.sampleDuration = sampleDuration;
    }
}
