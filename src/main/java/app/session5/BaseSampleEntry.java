package app.session5;

public abstract class BaseSampleEntry extends BaseBox {
    protected BaseSampleEntry() {
        // Hands BaseBox a null type, and nothing here assigns one later.
        super(null);
    }
}
