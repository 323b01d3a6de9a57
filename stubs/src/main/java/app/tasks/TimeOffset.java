// Stand-in for androidx.media3.common.util.TimestampAdjuster (named app.tasks.TimeOffset in this code;
// media3 is not served here): made with the first sample timestamp in microseconds.
package app.tasks;

public final class TimeOffset {
    public TimeOffset(long firstSampleTimestampUs) {
    }
}
