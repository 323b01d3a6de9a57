package com.google.common.collect;

import java.util.AbstractList;

/** Immutable list (queue of media period ids). */
public final class n2_2<E> extends AbstractList<E> {
    private final ImmutableList<E> items;

    private n2_2(ImmutableList<E> items) {
        this.items = items;
    }

    public static <E> n2_2<E> of() {
        return new n2_2<>(ImmutableList.of());
    }

    public static <E> n2_2<E> copyOf(Iterable<? extends E> elements) {
        return new n2_2<>(ImmutableList.copyOf(elements));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
