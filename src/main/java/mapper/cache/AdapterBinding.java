package mapper.cache;

import codec.ResourceAdapter;

/**
 * Pairs a raw type with its resource adapter.
 */
public final class AdapterBinding {
    public final Class rawType;
    public final ResourceAdapter adapter;

    /**
     * Both references are kept exactly as passed, null included, and never reassigned.
     */
    public AdapterBinding(Class rawType, ResourceAdapter adapter) {
        this.rawType = rawType;
        this.adapter = adapter;
    }
}
