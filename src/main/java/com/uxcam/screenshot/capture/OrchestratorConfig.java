/*
 * Immutable bundle of capture timing, fallback sizing, pool budget, occlusion and velocity-gating
 * settings, with equality, hashing and a string form over all twelve fields. A no-argument
 * constructor supplies defaults. copyWith derives a variant in which only pool size, occlusion
 * processing and scroll delta compensation can differ from the source.
 */
package com.uxcam.screenshot.capture;

import text.TextFormat;


import app.session5.AppComponents;

/** Aggregates tuning knobs for the orchestrator & pipeline & recovery. */
public final class OrchestratorConfig {

    public final long captureTimeoutMs;
    public final long fallbackTimeoutMs;
    public final boolean enableFallback;
    public final int fallbackMaxWidth;
    public final int fallbackMaxHeight;
    public final long maxPoolSizeBytes;

    public final boolean enableOcclusionProcessing;
    public final boolean enableScrollDeltaCompensation;
    public final int maxCompensationPx;
    public final boolean enableVelocityGating;
    public final float velocityThresholdPxPerMs;
    public final long gatingTimeoutMs;

    /**
     * Takes eleven parameters in field order, skipping enableFallback. There are no range checks,
     * so zero or negative timeouts, sizes and thresholds are stored unchanged.
     */
    public OrchestratorConfig(long captureTimeoutMs, long fallbackTimeoutMs, int fallbackMaxWidth,
                              int fallbackMaxHeight, long maxPoolSizeBytes, boolean enableOcclusionProcessing,
                              boolean enableScrollDeltaCompensation, int maxCompensationPx,
                              boolean enableVelocityGating, float velocityThresholdPxPerMs,
                              long gatingTimeoutMs) {
        this.captureTimeoutMs = captureTimeoutMs;
        this.fallbackTimeoutMs = fallbackTimeoutMs;
        // Not taken from any parameter, so every instance, including copies, has fallback enabled.
        this.enableFallback = true;
        this.fallbackMaxWidth = fallbackMaxWidth;
        this.fallbackMaxHeight = fallbackMaxHeight;
        this.maxPoolSizeBytes = maxPoolSizeBytes;
        this.enableOcclusionProcessing = enableOcclusionProcessing;
        this.enableScrollDeltaCompensation = enableScrollDeltaCompensation;
        this.maxCompensationPx = maxCompensationPx;
        this.enableVelocityGating = enableVelocityGating;
        this.velocityThresholdPxPerMs = velocityThresholdPxPerMs;
        this.gatingTimeoutMs = gatingTimeoutMs;
    }

    /**
     * Copies a config; a set bit in {@code mask} keeps the source's value instead of the given one
     * (0x20: pool size, 0x40: occlusion processing, otherwise enabled, 0x80: scroll delta compensation).
     */
    public static OrchestratorConfig copyWith(OrchestratorConfig config, long maxPoolSizeBytes,
                                              boolean enableScrollDeltaCompensation, int mask) {
        // Example: mask 0xA0 (0x20 | 0x80) keeps the source's pool size and scroll compensation,
        // ignores both passed values, and sets occlusion processing to true because bit 0x40 is
        // clear.
        long poolSize = (mask & 0x20) != 0 ? config.maxPoolSizeBytes : maxPoolSizeBytes;
        // No parameter exists for this field, so with bit 0x40 clear the copy forces occlusion
        // processing on even if the source had it off.
        boolean occlusionProcessing = (mask & 0x40) != 0 ? config.enableOcclusionProcessing : true;
        boolean scrollDeltaCompensation = (mask & 0x80) != 0 ? config.enableScrollDeltaCompensation
                : enableScrollDeltaCompensation;
        // Timeouts, fallback bounds, the compensation limit and velocity gating always come from
        // the source unchanged.
        return new OrchestratorConfig(config.captureTimeoutMs, config.fallbackTimeoutMs, config.fallbackMaxWidth,
                config.fallbackMaxHeight, poolSize, occlusionProcessing, scrollDeltaCompensation,
                config.maxCompensationPx, config.enableVelocityGating, config.velocityThresholdPxPerMs,
                config.gatingTimeoutMs);
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order. Each partial result is multiplied by 31,
        // directly or through the AppComponents helpers, before the next field joins, so a change
        // in any one field normally changes the hash.
        int result = Long.hashCode(captureTimeoutMs) * 31;
        result = AppComponents.hashBoolean((Long.hashCode(fallbackTimeoutMs) + result) * 31, enableFallback);
        result = AppComponents.hashInt(fallbackMaxWidth, result);
        result = AppComponents.hashInt(fallbackMaxHeight, result);
        result = AppComponents.hashBoolean(
                AppComponents.hashBoolean((Long.hashCode(maxPoolSizeBytes) + result) * 31, enableOcclusionProcessing),
                enableScrollDeltaCompensation);
        result = AppComponents.hashBoolean(AppComponents.hashInt(maxCompensationPx, result), enableVelocityGating);
        // Float.hashCode uses the float's bit pattern, which matches the Float.compare test in
        // equals.
        result = (Float.hashCode(velocityThresholdPxPerMs) + result) * 31;
        // The last field is added without a trailing multiply.
        return Long.hashCode(gatingTimeoutMs) + result;
    }

    @Override
    public final String toString() {
        return TextFormat.concat(new StringBuilder("OrchestratorConfig(captureTimeoutMs=").append(captureTimeoutMs)
                .append(", fallbackTimeoutMs=").append(fallbackTimeoutMs).append(", enableFallback=").append(enableFallback)
                .append(", fallbackMaxWidth=").append(fallbackMaxWidth).append(", fallbackMaxHeight=").append(fallbackMaxHeight)
                .append(", maxPoolSizeBytes=").append(maxPoolSizeBytes).append(", enableOcclusionProcessing=")
                .append(enableOcclusionProcessing)
                .append(", enableScrollDeltaCompensation=").append(enableScrollDeltaCompensation)
                .append(", maxCompensationPx=").append(maxCompensationPx)
                .append(", enableVelocityGating=").append(enableVelocityGating)
                .append(", velocityThresholdPxPerMs=").append(velocityThresholdPxPerMs)
                .append(", gatingTimeoutMs="), gatingTimeoutMs, ')');
    }

    public OrchestratorConfig() {
        // Defaults in parameter order: 5000 ms capture timeout, 3000 ms fallback timeout, 1080 by
        // 1920 fallback bounds, 104,857,600 pool bytes (100 × 1024 × 1024), occlusion and scroll
        // compensation on, 100 px compensation cap, velocity gating on at 1.25 px per ms, and 200
        // ms gating timeout.
        this(5_000L, 3_000L, 1080, 1920, 104_857_600L, true, true, 100, true, 1.25f, 200L);
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof OrchestratorConfig) {
                OrchestratorConfig other = (OrchestratorConfig) o;
                // Float.compare is used for the threshold, so two NaN thresholds count as equal
                // while 0.0f and -0.0f count as different, in step with hashCode.
                if (captureTimeoutMs == other.captureTimeoutMs && fallbackTimeoutMs == other.fallbackTimeoutMs
                        && enableFallback == other.enableFallback && fallbackMaxWidth == other.fallbackMaxWidth
                        && fallbackMaxHeight == other.fallbackMaxHeight && maxPoolSizeBytes == other.maxPoolSizeBytes
                        && enableOcclusionProcessing == other.enableOcclusionProcessing
                        && enableScrollDeltaCompensation == other.enableScrollDeltaCompensation
                        && maxCompensationPx == other.maxCompensationPx
                        && enableVelocityGating == other.enableVelocityGating
                        && Float.compare(velocityThresholdPxPerMs, other.velocityThresholdPxPerMs) == 0
                        && gatingTimeoutMs == other.gatingTimeoutMs) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
