package com.google.common.collect;

/** Builder of t2_2. */
public final class s2_2<K, V> {
    private final ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();

    public s2_2<K, V> e(K key, V value) {
        builder.put(key, value);
        return this;
    }

    public t2_2<K, V> c() {
        return new t2_2<>(builder.buildOrThrow());
    }
}
