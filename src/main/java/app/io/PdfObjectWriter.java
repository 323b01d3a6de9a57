package app.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes PDF objects to a byte-counting stream.
 */
public final class PdfObjectWriter {
    public final LineEndingOutputStream output;

    public PdfObjectWriter(OutputStream out) {
        this.output = new LineEndingOutputStream(out);
    }

    /**
     * Writes a PDF string: printable ASCII as a literal string with ( ) \ escaped, anything else as a
     * hexadecimal string.
     */
    public static void writeString(OutputStream output, byte[] bytes) throws IOException {
        boolean printable = true;
        for (byte b : bytes) {
            if (b < 0x20 || b == 0x7f) {
                printable = false;
                break;
            }
        }
        if (printable) {
            output.write('(');
            for (byte b : bytes) {
                if (b == '(' || b == ')' || b == '\\') {
                    output.write('\\');
                }
                output.write(b);
            }
            output.write(')');
        } else {
            output.write('<');
            for (byte b : bytes) {
                output.write(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)));
                output.write(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
            output.write('>');
        }
    }
}
