package app.core;

/**
 * The value a callback returns when it has no result.
 */
public final class NoResult {
    public static final NoResult INSTANCE = new NoResult();

    private NoResult() {
    }
}
