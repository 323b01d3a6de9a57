/*
 * Property descriptor that adds const and lateinit modifier queries to the callable contract.
 */
package reflect;

public interface PropertyDescriptor extends Callable {
    boolean isConst();

    boolean isLateinit();
}
