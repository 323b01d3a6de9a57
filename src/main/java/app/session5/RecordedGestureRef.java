/*
 * Immutable pair of a gesture id and a raw session time, compared field by field in equals.
 */
package app.session5;

public final class RecordedGestureRef {
    public final long gestureId;
    public final long rawSessionTimeUs;

    public RecordedGestureRef(long gestureId, long rawSessionTimeUs) {
        this.gestureId = gestureId;
        this.rawSessionTimeUs = rawSessionTimeUs;
    }

    public final boolean equals(Object input) {
        if (this == input) return true;
        if (!(input instanceof RecordedGestureRef)) return false;
        RecordedGestureRef that = (RecordedGestureRef) input;
        if (this.gestureId != that.gestureId) return false;
        return this.rawSessionTimeUs == that.rawSessionTimeUs;
    }

    public final int hashCode() {
        // Example: gestureId 2 and rawSessionTimeUs 5 give 2 * 31 + 5 = 67, since Long.hashCode of
        // a small non-negative long equals the value itself.
        return Long.hashCode(this.rawSessionTimeUs) + (Long.hashCode(this.gestureId) * 31);
    }

    public final String toString() {
        return "RecordedGestureRef(gestureId=" + this.gestureId + ", rawSessionTimeUs=" + this.rawSessionTimeUs + ')';
    }
}
