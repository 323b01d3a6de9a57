/*
 * Immutable pairing of a scroll-position map with a capture time, compared, hashed and printed on
 * both fields.
 */
package com.uxcam.screenshot.capture;

import java.util.Map;

import text.TextFormat;

/** Snapshot of scroll positions, keyed by root, with the time it was taken. */
public final class ScrollSnapshot {
    /**
     * Declared as Object although the constructor accepts only a Map. Equality and hashing
     * delegate to that map's own equals and hashCode.
     */
    public final Object positionsByRoot;
    public final long capturedAtMs;
    /**
     * A null map is accepted here, but equals and hashCode would then throw NullPointerException.
     */
    public ScrollSnapshot(Map positionsByRoot, long capturedAtMs) {
        this.positionsByRoot = positionsByRoot;
        this.capturedAtMs = capturedAtMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ScrollSnapshot) {
                ScrollSnapshot other = (ScrollSnapshot) o;
                // Map equality compares entries, so two snapshots with equal contents and the same
                // time are equal even when they hold different map instances.
                if (positionsByRoot.equals(other.positionsByRoot) && capturedAtMs == other.capturedAtMs) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return TextFormat.concat(new StringBuilder("ScrollSnapshot(positionsByRoot=").append(positionsByRoot)
                .append(", capturedAtMs="), capturedAtMs, ')');
    }

    @Override
    public final int hashCode() {
        int result = positionsByRoot.hashCode() * 31;
        return Long.hashCode(capturedAtMs) + result;
    }
}
