/*
 * Unchecked exception that offers the usual RuntimeException constructors taking nothing, a
 * message, a message with a cause, or only a cause.
 */
package util.lazy;

public final class ResultException extends RuntimeException {
    public ResultException() {
        super();
    }

    public ResultException(String msg) {
        super(msg);
    }

    public ResultException(String msg, Throwable inner) {
        super(msg, inner);
    }

    public ResultException(Throwable inner) {
        super(inner);
    }
}
