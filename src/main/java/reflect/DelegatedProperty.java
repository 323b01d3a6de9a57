/*
 * Property whose value comes from a delegate, read through a no-argument getter.
 */
package reflect;

import functions.NoArgFunction;

public interface DelegatedProperty extends PropertyDescriptor, NoArgFunction {
    Object getDelegate();

    PropertyGetter getGetter();
}
