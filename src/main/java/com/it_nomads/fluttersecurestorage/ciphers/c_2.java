package com.it_nomads.fluttersecurestorage.ciphers;

import android.content.Context;

import keycipher.NativeLibResult;

/** The other key cipher the key-cipher factory makes (StorageCipherHandler.a, every kind but 27). */
public class c_2 extends NativeLibResult {
    public c_2(Context context) {
        super(context);
    }
}
