package com.google.common.collect;

/** A range between a lower and an upper bound (StorageCipherHandler kinds 25 and default read them). */
public final class c7<C extends Comparable<? super C>> {
    private final C lower;
    private final C upper;

    public c7(C lower, C upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public C lowerBound() {
        return lower;
    }

    public C upperBound() {
        return upper;
    }
}
