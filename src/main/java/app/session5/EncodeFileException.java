package app.session5;

/** Encoding left no usable video file. */
public final class EncodeFileException extends Exception {
    public EncodeFileException(String message) {
        super(message);
    }
}
