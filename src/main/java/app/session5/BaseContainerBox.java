package app.session5;

public abstract class BaseContainerBox extends BaseBox {
    /**
     * Hands BaseBox a null type, and nothing here assigns one later.
     */
    protected BaseContainerBox() {
        super(null);
    }
}
