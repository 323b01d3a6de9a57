/*
 * Value record of an overlay occlusion: an int color and a gesture-blocking flag, with its type
 * fixed to OVERLAY.
 */
package com.uxcam.screenshot.occlusion;

/**
 * Overlay occlusion with a color and whether it blocks gestures.
 */
public final class OverlayOcclusion implements Occlusion {
    public final int color;
    public final boolean blocksGestures;
    public final OcclusionType type;

    public OverlayOcclusion(final int color, final boolean blocksGestures) {
        this.color = color;
        this.blocksGestures = blocksGestures;
        // type is always OVERLAY, which is why equals and hashCode leave it out.
        this.type = OcclusionType.OVERLAY;
        BlockingMode blockingMode = BlockingMode.BLOCKING;
    }

    @Override
    public final OcclusionType getType() {
        return this.type;
    }

    @Override
    public final String toString() {
        return text.TextFormat.concat(new StringBuilder("OverlayOcclusion(color=").append(this.color).append(", blocksGestures="), this.blocksGestures, ')');
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        return (o instanceof OverlayOcclusion) && this.color == ((OverlayOcclusion) o).color && this.blocksGestures == ((OverlayOcclusion) o).blocksGestures;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode(color) is the color itself and Boolean.hashCode gives 1231 for true and
        // 1237 for false, so color 2 without blocking gives 62 + 1237 = 1299.
        return java.lang.Boolean.hashCode(this.blocksGestures) + Integer.hashCode(this.color) * 31;
    }
}
