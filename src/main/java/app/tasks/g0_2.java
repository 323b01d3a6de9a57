package app.tasks;

/** Media time helpers. */
public final class g0_2 {
    /** Milliseconds to microseconds; the unset and end-of-source markers pass through. */
    public static long M(long timeMs) {
        return timeMs == Long.MIN_VALUE + 1 || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}
