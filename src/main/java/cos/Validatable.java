/*
 * A single-method contract for objects that report through isValid whether they are valid.
 */
package cos;

public interface Validatable {
    boolean isValid();
}
