/*
 * Forwards bytes to a wrapped stream while counting them and tracking whether output sits at a
 * line start, so endLine adds one LF only when output is mid-line.
 */
package app.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class LineEndingOutputStream extends FilterOutputStream {
    public LineEndingOutputStream(OutputStream out) {
        super(out);
    }

    // 换行符
    public static final byte[] CRLF = new byte[]{13, 10};
    public static final byte[] LF = new byte[]{10};
    public long bytesWritten;

    /**
     * Starts false, so calling endLine on a fresh stream writes an LF.
     */
    public boolean atLineStart;


    public void endLine() throws IOException {
        if (!atLineStart) {
            write(LF);
            // Set after the write, because the write itself clears the flag.
            atLineStart = true;
        }
    }

    @Override
    public void write(int value) throws IOException {
        atLineStart = false;
        out.write(value);
        bytesWritten++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        atLineStart = false;
        out.write(b, off, len);
        bytesWritten += len;
    }
}
