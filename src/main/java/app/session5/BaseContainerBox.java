package app.session5;

public abstract class BaseContainerBox extends Box {
    /**
     * Hands Box a null type, and nothing here assigns one later.
     */
    protected BaseContainerBox() {
        super(null);
    }
}
