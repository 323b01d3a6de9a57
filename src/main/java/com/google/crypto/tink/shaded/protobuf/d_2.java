package com.google.crypto.tink.shaded.protobuf;

/** One sample read back from a crash-safe H.264 file: a flags, b presentation time (µs), c data. */
public final class d_2 {
    public int a;
    public long b;
    public Object c;
}
