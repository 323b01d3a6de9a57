/*
 * Immutable value object holding one gesture-blocking flag, equal to any Meta with the same flag.
 */
package com.uxcam.screenshot.viewocclusion;

public final class Meta {
    // Whether gestures are blocked.
    public final boolean blockGestures;

    public Meta(final boolean blockGestures) {
        this.blockGestures = blockGestures;
    }

    @Override
    public final String toString() {
        return text.TextFormat.concat(new StringBuilder("Meta(blockGestures="), this.blockGestures, ')');
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        return (o instanceof Meta) && this.blockGestures == ((Meta) o).blockGestures;
    }

    @Override
    public final int hashCode() {
        // Gives 1231 for true and 1237 for false, so the two possible values never share a hash.
        return java.lang.Boolean.hashCode(this.blockGestures);
    }
}
