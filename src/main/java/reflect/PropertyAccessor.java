package reflect;

/**
 * Accessor (getter) of a property.
 */
public interface PropertyAccessor {
}
