/*
 * Records when the app came to the foreground as an AppStateEvent value, so two such events are
 * equal exactly when their millisecond timestamps match.
 */
package app.session5;

import text.TextFormat;

/**
 * A state transition representing the app moving to the foreground.
 */
public final class AppMovedToForeground extends AppStateEvent {
    public final long timestampMs;

    public AppMovedToForeground(long timestampMs) {
        this.timestampMs = timestampMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppMovedToForeground)) return false;
        AppMovedToForeground that = (AppMovedToForeground) other;
        return this.timestampMs == that.timestampMs;
    }

    @Override
    public final int hashCode() {
        // Hashes the one field that equals compares, so equal events always share a hash code.
        return Long.hashCode(timestampMs);
    }

    @Override
    public final String toString() {
        // The text labels the timestamp as nowMs and builds it with TextFormat.concat on a builder
        // that already holds the class label.
        return TextFormat.concat(new StringBuilder("AppMovedToForeground(nowMs="), timestampMs, ')');
    }
}
