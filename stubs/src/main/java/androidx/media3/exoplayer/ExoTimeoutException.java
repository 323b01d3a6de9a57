// Stand-in for androidx.media3.exoplayer.ExoTimeoutException (media3, not served here): a timeout of
// the given operation (1 = release).
package androidx.media3.exoplayer;

public final class ExoTimeoutException extends RuntimeException {
    public final int timeoutOperation;

    public ExoTimeoutException(int timeoutOperation) {
        super("Player timed out (operation " + timeoutOperation + ")");
        this.timeoutOperation = timeoutOperation;
    }
}
