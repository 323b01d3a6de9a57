package util.lazy;

/**
 * Unlike ResultException and FlowException, this class is not final, so it can be subclassed. Its
 * constructors only pass the message and cause on to RuntimeException.
 */
public class StateException extends RuntimeException {

    /**
     * Creates a new instance of this class with no detail message.
     */
    public StateException() {
        super();
    }

    /**
     * Creates a new instance of this class.
     *
     * @param s String The string detailing the message for this
     *            exception object.
     */
    public StateException(String s) {
        super(s);
    }

    /**
     * Creates a new instance of this class.
     *
     * @param message String The string detailing the message for this
     *            exception object.
     * @param cause Throwable The exception that caused this exception
     *            to rise.
     */
    public StateException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new instance of this class.
     *
     * @param cause Throwable The exception that caused this exception
     *            to rise.
     */
    public StateException(Throwable cause) {
        super(cause);
    }
}
