/*
 * Contract for a holder that returns a value and reports whether that value is available yet.
 */
package util.lazy;

public interface Lazy {
    Object getValue();
    boolean isInitialized();
}
