/*
 * Abstract ContainerBox subtype whose constructor always passes null to its superclass.
 */
package app.session5;

public abstract class SessionTaskBase extends ContainerBox {
    protected SessionTaskBase() {
        super(null);
    }
}
