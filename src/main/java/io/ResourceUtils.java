/*
 * Holds a default mode constant of zero. The static initializer prints a line separator into a
 * small text buffer through a PrintWriter, discards the results, and rethrows any failure
 * unchanged.
 */
package io;

import java.io.File;
import java.io.PrintWriter;

import output.TextBufferWriter;

public abstract class ResourceUtils {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
        try {
            char separatorChar = File.separatorChar;
            // try-with-resources closes the writer first, then the buffer, even if printing
            // throws.
            try (TextBufferWriter buffer = new TextBufferWriter(4)) {
                try (PrintWriter writer = new PrintWriter(buffer)) {
                    writer.println();
                    buffer.toString();
                }
            }
        } catch (Throwable thrown) {
            // A failure escapes class initialization as is; for a non-Error exception, the JVM
            // reports it to the first user of the class as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the given throwable unchanged, without wrapping a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
