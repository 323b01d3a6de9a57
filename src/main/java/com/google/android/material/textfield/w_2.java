package com.google.android.material.textfield;

/** A role interface StorageCipherHandler implements; no member of it is called. */
public interface w_2 {
}
