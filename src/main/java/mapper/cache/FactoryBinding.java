package mapper.cache;

import codec.ValueFactory;

/**
 * Pairs a key type and a value type with a factory.
 */
public final class FactoryBinding {
    public final Class keyType;
    public final Class valueType;
    public final ValueFactory factory;

    /**
     * All three values are stored as passed, null included, and never change afterwards.
     */
    public FactoryBinding(
        Class keyType,
        Class valueType,
        ValueFactory factory) {
        this.keyType = keyType;
        this.valueType = valueType;
        this.factory = factory;
    }
}
