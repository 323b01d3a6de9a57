package convert;

public final class DefaultConverter {
    public final int kind;

    public DefaultConverter(int kind) {
        this.kind = kind;
    }
}
