/*
 * Getter accessor for a property that is read with one receiver argument.
 */
package reflect;

import functions.OneArgCallback;

public interface ExtensionPropertyGetter extends PropertyAccessor, OneArgCallback {
}
