package com.it_nomads.fluttersecurestorage.ciphers;

import androidx.media3.common.r0;

import com.google.common.base.Function;

/** Kind 17: maps a track group to its track type (StorageCipherHandler kind 11 lists the types). */
public final class d_2 implements Function<r0, Integer> {
    public final int kind;

    public d_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Integer apply(r0 group) {
        return group.type;
    }
}
