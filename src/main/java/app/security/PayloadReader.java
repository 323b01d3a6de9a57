package app.security;

/**
 * Base of the readers of one kind of tag payload; output receives what they read.
 */
public abstract class PayloadReader {
    public final Object output;

    protected PayloadReader(Object output) {
        this.output = output;
    }
}
