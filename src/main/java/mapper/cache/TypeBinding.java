package mapper.cache;

/**
 * Pairs a raw type with its adapter.
 */
public final class TypeBinding {
    public final Class rawType;
    public final codec.TypeAdapter adapter;

    /**
     * Both fields are final and set only here. Neither argument is checked for null.
     */
    public TypeBinding(Class rawType, codec.TypeAdapter adapter) {
        this.rawType = rawType;
        this.adapter = adapter;
    }
}
