/*
 * Delegated property with a receiver; reaching the delegate requires the receiver object.
 */
package reflect;

import functions.OneArgCallback;

public interface ExtensionDelegatedProperty extends PropertyDescriptor, OneArgCallback {
    Object getDelegate(Object obj);

    ExtensionPropertyGetter getGetter();
}
