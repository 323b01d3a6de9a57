package com.google.android.material.datepicker;

/** Reads bits from a byte array, most significant bit first. */
public final class u_2 {
    public final byte[] a;
    public int b;

    public u_2(byte[] data) {
        this.a = data;
    }

    /** One bit; 0 past the end. */
    public int d() {
        int index = b >> 3;
        int bit = index < a.length ? (a[index] >> (7 - (b & 7))) & 1 : 0;
        b++;
        return bit;
    }

    /** n bits as an unsigned number. */
    public int e(int n) {
        int value = 0;
        for (int k = 0; k < n; k++) {
            value = (value << 1) | d();
        }
        return value;
    }
}
