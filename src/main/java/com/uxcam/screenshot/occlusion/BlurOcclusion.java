/*
 * Value record of a blur occlusion: a radius and a gesture-blocking flag, with its type fixed to
 * BLUR.
 */
package com.uxcam.screenshot.occlusion;

/**
 * Blur occlusion with a radius and whether it blocks gestures.
 */
public final class BlurOcclusion implements Occlusion {
    public final int radius;
    public final boolean blocksGestures;
    public final OcclusionType type;

    public BlurOcclusion(final int radius, final boolean blocksGestures) {
        this.radius = radius;
        this.blocksGestures = blocksGestures;
        // type is always BLUR, which is why equals and hashCode leave it out.
        this.type = OcclusionType.BLUR;
        BlockingMode blockingMode = BlockingMode.BLOCKING;
    }

    @Override
    public final OcclusionType getType() {
        return this.type;
    }

    @Override
    public final String toString() {
        return text.TextFormat.concat(new StringBuilder("BlurOcclusion(radius=").append(this.radius).append(", blocksGestures="), this.blocksGestures, ')');
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        return (o instanceof BlurOcclusion) && this.radius == ((BlurOcclusion) o).radius && this.blocksGestures == ((BlurOcclusion) o).blocksGestures;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode(radius) is the radius itself and Boolean.hashCode gives 1231 for true
        // and 1237 for false, so radius 10 with blocking gives 310 + 1231 = 1541.
        return java.lang.Boolean.hashCode(this.blocksGestures) + Integer.hashCode(this.radius) * 31;
    }
}
