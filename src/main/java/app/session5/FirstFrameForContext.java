/*
 * Immutable value holding a context id and two capture timestamps. equals compares all three
 * longs, and hashCode folds them in the order contextId, captureTimeMs, monotonicNs, so equal
 * instances hash alike.
 */
package app.session5;

public final class FirstFrameForContext extends Analytics {
    public final long captureTimeMs;
    public final long contextId;
    public final long monotonicNs;

    /**
     * Parameter order is contextId, captureTimeMs, monotonicNs, unlike the field declaration
     * order.
     */
    public FirstFrameForContext(long contextId, long captureTimeMs, long monotonicNs) {
        this.contextId = contextId;
        this.captureTimeMs = captureTimeMs;
        this.monotonicNs = monotonicNs;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FirstFrameForContext)) return false;
        FirstFrameForContext that = (FirstFrameForContext) other;
        if (this.contextId != that.contextId) return false;
        if (this.captureTimeMs != that.captureTimeMs) return false;
        return this.monotonicNs == that.monotonicNs;
    }

    public final int hashCode() {
        int h = Long.hashCode(this.contextId);
        // The contextId hash is multiplied by 31 before AppComponents.hashLong mixes in
        // captureTimeMs; the monotonicNs hash is then added unscaled.
        h = AppComponents.hashLong(h * 31, this.captureTimeMs);
        return Long.hashCode(this.monotonicNs) + h;
    }

    public final String toString() {
        return "FirstFrameForContext(contextId=" + this.contextId + ", captureTimeMs=" + this.captureTimeMs + ", monotonicNs=" + this.monotonicNs + ')';
    }
}
