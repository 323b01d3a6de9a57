package app.session5;

/**
 * One edit of an edit list box, in the movie's time units.
 */
public final class TimeRange {
    public final long startTime;
    public final long endTime;

    public TimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
