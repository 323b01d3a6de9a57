/*
 * Lazy whose value is fixed at construction, so isInitialized always returns true; toString uses
 * String.valueOf, which prints "null" for a null value.
 */
package util.lazy;

import java.io.Serializable;

public final class InitializedValue implements Lazy, Serializable {
    private final Object value;

    public InitializedValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
