/*
 * Immutable record of measured capture cost, memory and CPU use, high-frame-rate support and a
 * suggested frame rate, compared, hashed and printed field by field.
 */
package com.uxcam.screenshot.capture;


import app.session5.AppComponents;

public final class PerformanceProfile {

    public final long averageCaptureTimeMs;
    public final int memoryUsageMB;
    public final float cpuUsagePercent;
    public final boolean supportsHighFrameRate;
    public final float recommendedFrameRate;

    /**
     * Values are stored as given with no range checks, so negative times or CPU percentages above
     * 100 are kept.
     */
    public PerformanceProfile(long averageCaptureTimeMs, int memoryUsageMB, float cpuUsagePercent,
                              boolean supportsHighFrameRate, float recommendedFrameRate) {
        this.averageCaptureTimeMs = averageCaptureTimeMs;
        this.memoryUsageMB = memoryUsageMB;
        this.cpuUsagePercent = cpuUsagePercent;
        this.supportsHighFrameRate = supportsHighFrameRate;
        this.recommendedFrameRate = recommendedFrameRate;
    }

    @Override
    public final int hashCode() {
        // Hash chain in declaration order: each partial result is multiplied by 31 before the next
        // field's hash is added, directly or through the AppComponents helpers, and the final
        // field is added unmultiplied.
        int result = Long.hashCode(averageCaptureTimeMs) * 31;
        result = AppComponents.hashInt(memoryUsageMB, result);
        result = AppComponents.hashBoolean((Float.hashCode(cpuUsagePercent) + result) * 31, supportsHighFrameRate);
        return Float.hashCode(recommendedFrameRate) + result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PerformanceProfile)) {
            return false;
        }
        PerformanceProfile other = (PerformanceProfile) o;
        if (averageCaptureTimeMs != other.averageCaptureTimeMs) {
            return false;
        }
        if (memoryUsageMB != other.memoryUsageMB) {
            return false;
        }
        // Float.compare rather than == means two NaN readings count as equal and 0.0f differs from
        // -0.0f, matching the Float.hashCode values in hashCode.
        if (Float.compare(cpuUsagePercent, other.cpuUsagePercent) != 0) {
            return false;
        }
        if (supportsHighFrameRate != other.supportsHighFrameRate) {
            return false;
        }
        // The final float field uses the same Float.compare rule.
        return Float.compare(recommendedFrameRate, other.recommendedFrameRate) == 0;
    }

    @Override
    public final String toString() {
        return "PerformanceProfile(averageCaptureTimeMs=" + averageCaptureTimeMs + ", memoryUsageMB=" + memoryUsageMB
                + ", cpuUsagePercent=" + cpuUsagePercent + ", supportsHighFrameRate=" + supportsHighFrameRate
                + ", recommendedFrameRate=" + recommendedFrameRate + ")";
    }
}
