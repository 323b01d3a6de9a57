package app.session5;

/**
 * MP4 header times count seconds since 1904-01-01 UTC; Java times count milliseconds since 1970.
 */
public final class TimeConverter {
    private TimeConverter() {
    }

    public static int toBoxTime(long timeMillis) {
        return (int) (timeMillis / 1000L + 2082844800L);
    }
}
