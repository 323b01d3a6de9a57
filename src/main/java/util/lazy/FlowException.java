/*
 * Unchecked exception that offers the four usual RuntimeException constructors: no arguments, a
 * message, a message with a cause, or only a cause.
 */
package util.lazy;

public final class FlowException extends RuntimeException {
    public FlowException() {
        super();
    }

    public FlowException(String msg) {
        super(msg);
    }

    public FlowException(String msg, Throwable inner) {
        super(msg, inner);
    }

    public FlowException(Throwable inner) {
        super(inner);
    }
}
