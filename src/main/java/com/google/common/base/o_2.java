package com.google.common.base;

/** The project's text holder (obfuscated name); `kind` picks its role, `b` holds the text. */
public final class o_2 {
    public final int kind;
    public String b;

    public o_2(int kind) {
        this.kind = kind;
    }
}
