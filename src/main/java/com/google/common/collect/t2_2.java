package com.google.common.collect;

/** Immutable map (media period id to timeline). */
public final class t2_2<K, V> {
    private final ImmutableMap<K, V> map;

    t2_2(ImmutableMap<K, V> map) {
        this.map = map;
    }

    public static <K, V> t2_2<K, V> of() {
        return new t2_2<>(ImmutableMap.of());
    }

    public static <K, V> s2_2<K, V> builder() {
        return new s2_2<>();
    }

    public V get(Object key) {
        return map.get(key);
    }
}
