package app.session5;

public abstract class BaseSampleEntry extends Box {
    protected BaseSampleEntry() {
        // Hands Box a null type, and nothing here assigns one later.
        super(null);
    }
}
