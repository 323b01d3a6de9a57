/*
 * Immutable pair of float offsets compared with Float.compare, so NaN equals NaN and 0.0f differs
 * from -0.0f, consistent with the bit-based hash.
 */
package com.uxcam.screenshot.capture;

/** Scroll delta along the x and y axes. */
public final class ScrollDelta {
    public final float dx, dy;
    public ScrollDelta(float dx, float dy) { this.dx = dx; this.dy = dy; }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScrollDelta)) {
            return false;
        }
        ScrollDelta other = (ScrollDelta) o;
        if (Float.compare(dx, other.dx) != 0) {
            return false;
        }
        return Float.compare(dy, other.dy) == 0;
    }

    @Override
    public final int hashCode() {
        // Example: ScrollDelta(0, 1) hashes to 0 * 31 + 1065353216, the bit pattern of 1.0f.
        int result = Float.hashCode(dx) * 31;
        return Float.hashCode(dy) + result;
    }

    @Override
    public final String toString() {
        return "ScrollDelta(dx=" + dx + ", dy=" + dy + ")";
    }
}
