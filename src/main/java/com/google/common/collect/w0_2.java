package com.google.common.collect;

import com.google.common.base.Function;

import java.util.List;

/** List helpers. */
public final class w0_2 {
    private w0_2() {
    }

    /** A view of the list with each element mapped by the function. */
    public static <F, T> List<T> N(List<F> list, Function<? super F, ? extends T> function) {
        return Lists.transform(list, function);
    }
}
