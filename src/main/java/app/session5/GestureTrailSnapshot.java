/*
 * Immutable value of a gesture code, its time in seconds and an integer x, y position, with
 * field-by-field equals and a 31-based hash over the same four fields.
 */
package app.session5;

public final class GestureTrailSnapshot {
    public final int gesture;
    public final float timeSeconds;
    public final int x;
    public final int y;

    /**
     * The constructor takes timeSeconds last, after x and y, although the field is declared
     * second.
     */
    public GestureTrailSnapshot(int gesture, int x, int y, float timeSeconds) {
        this.gesture = gesture;
        this.timeSeconds = timeSeconds;
        this.x = x;
        this.y = y;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GestureTrailSnapshot)) return false;
        GestureTrailSnapshot that = (GestureTrailSnapshot) other;
        if (this.gesture != that.gesture) return false;
        // Float.compare treats NaN as equal to NaN and 0.0f as unequal to -0.0f, which matches how
        // Float.hashCode distinguishes them.
        if (Float.compare(this.timeSeconds, that.timeSeconds) != 0) return false;
        if (this.x != that.x) return false;
        return this.y == that.y;
    }

    public final int hashCode() {
        int h = Integer.hashCode(this.gesture) * 31;
        h = (Float.hashCode(this.timeSeconds) + h) * 31;
        h = AppComponents.hashInt(this.x, h);
        return Integer.hashCode(this.y) + h;
    }

    public final String toString() {
        return "GestureTrailSnapshot(gesture=" + this.gesture + ", timeSeconds=" + this.timeSeconds + ", x=" + this.x + ", y=" + this.y + ')';
    }
}
