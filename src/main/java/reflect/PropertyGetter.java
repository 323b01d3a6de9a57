/*
 * Getter accessor for a property that is read with no arguments.
 */
package reflect;

import functions.NoArgFunction;

public interface PropertyGetter extends PropertyAccessor, NoArgFunction {
}
