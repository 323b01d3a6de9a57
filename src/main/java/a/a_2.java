package a;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers.
 */
public final class a_2 {
    private a_2() {
    }

    /**
     * The throwable's stack trace as text.
     */
    public static String U(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
