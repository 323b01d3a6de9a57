/*
 * Exception type that carries a message together with the throwable that caused it.
 */
package exception;

public class ChainedException extends BaseException {
    private static final long serialVersionUID = 1;

    public ChainedException(String message, Throwable cause) {
        super(message, cause);
    }
}
