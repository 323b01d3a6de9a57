package a0;

import java.util.Iterator;

/** Throw helper. */
public final class a_2 {
    private a_2() {
    }

    /** The error for an element the iterator holds that is not of the type looked for. */
    public static ClassCastException d(Iterator<?> iterator) {
        return new ClassCastException(String.valueOf(iterator.next()));
    }
}
