// Stand-in for androidx.media3.exoplayer.ExoPlaybackException (media3, not served here): a playback
// error with its error code, built for an unexpected runtime exception.
package androidx.media3.exoplayer;

public final class ExoPlaybackException extends Exception {
    public final int errorCode;

    private ExoPlaybackException(Throwable cause, int errorCode) {
        super("Unexpected runtime error", cause);
        this.errorCode = errorCode;
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause, int errorCode) {
        return new ExoPlaybackException(cause, errorCode);
    }
}
