package output;

import java.io.Writer;

/**
 * A Writer into a StringBuilder; toString gives the text written.
 */
public final class TextBufferWriter extends Writer {
    private final StringBuilder builder;

    public TextBufferWriter(int capacity) {
        builder = new StringBuilder(capacity);
    }

    @Override
    public void write(char[] chars, int off, int len) {
        builder.append(chars, off, len);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
