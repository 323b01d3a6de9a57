package util;

/** A growable list of longs: the first [size] entries of [values] are in use. */
public final class LongArrayList {
    public long[] values = new long[0];
    public int size;
}
