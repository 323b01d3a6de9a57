/*
 * Immutable set of three thresholds with value equality, a hash consistent with it, and a toString
 * listing each field.
 */
package app.session5;

import text.TextFormat;

public final class RageClickConfig {

    /**
     * Positional values: minTapCount 3, minTimeIntervalMs 500, minDistancePx 50.
     */
    public static final RageClickConfig DEFAULT = new RageClickConfig(3, 500, 50);

    public final int minTapCount;
    public final int minTimeIntervalMs;
    public final int minDistancePx;

    /**
     * No range check is made, so zero or negative thresholds are stored as given.
     */
    public RageClickConfig(int minTapCount, int minTimeIntervalMs, int minDistancePx) {
        this.minTapCount = minTapCount;
        this.minTimeIntervalMs = minTimeIntervalMs;
        this.minDistancePx = minDistancePx;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RageClickConfig)) {
            return false;
        }
        RageClickConfig rageClickConfig = (RageClickConfig) obj;
        return this.minTapCount == rageClickConfig.minTapCount && this.minTimeIntervalMs == rageClickConfig.minTimeIntervalMs && this.minDistancePx == rageClickConfig.minDistancePx;
    }

    @Override
    public final int hashCode() {
        // The hash mixes all three fields, the same fields equals compares, so equal configs hash
        // alike. The interval is mixed with minTapCount × 31 through RecordingPaths.mixHash, and
        // minDistancePx is then added.
        return Integer.hashCode(this.minDistancePx) + RecordingPaths.mixHash(this.minTimeIntervalMs, Integer.hashCode(this.minTapCount) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("RageClickConfig(minTapCount=");
        sb.append(this.minTapCount);
        sb.append(", minTimeIntervalMs=");
        sb.append(this.minTimeIntervalMs);
        sb.append(", minDistancePx=");
        return TextFormat.concat(sb, this.minDistancePx, ')');
    }
}
