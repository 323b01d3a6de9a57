/*
 * Immutable record of a gesture code, a time in seconds and an x, y point. It provides value
 * equality over all four fields, a matching hash and a field-by-field toString.
 */
package app.session5;

import text.TextFormat;

public final class TimelineGestureTrail {

    public final int gesture;

    public final float timeSeconds;
    public final int x;
    public final int y;

    /**
     * The constructor takes x and y before timeSeconds, unlike the field order. All three are
     * numeric, so a swap still compiles.
     */
    public TimelineGestureTrail(int gesture, int x, int y, float timeSeconds) {
        this.gesture = gesture;
        this.timeSeconds = timeSeconds;
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof TimelineGestureTrail) {
                TimelineGestureTrail timelineGestureTrail = (TimelineGestureTrail) obj;
                // Float.compare makes NaN times equal each other and treats 0.0 and -0.0 as
                // different. This agrees with Float.hashCode, so equal objects always hash alike.
                if (this.gesture == timelineGestureTrail.gesture && Float.compare(this.timeSeconds, timelineGestureTrail.timeSeconds) == 0 && this.x == timelineGestureTrail.x && this.y == timelineGestureTrail.y) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.y) + RecordingPaths.mixHash(this.x, (Float.hashCode(this.timeSeconds) + Integer.hashCode(this.gesture) * 31) * 31);
    }

    @Override
    public final String toString() {
        // The text begins with TimelineGestureTrailPayload rather than the class name, so log
        // searches must use that prefix.
        StringBuilder sb = new StringBuilder("TimelineGestureTrailPayload(gesture=");
        sb.append(this.gesture);
        sb.append(", timeSeconds=");
        sb.append(this.timeSeconds);
        sb.append(", x=");
        sb.append(this.x);
        sb.append(", y=");
        return TextFormat.concat(sb, this.y, ')');
    }
}
