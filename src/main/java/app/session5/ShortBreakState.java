/*
 * An immutable value that holds the timing and flags of a short-break pause. It stores a
 * configured delay, an armed delay, the time the app went to the background, and whether the
 * background stopped and whether another app caused the pause. Changes go through copy, which
 * always builds a new instance. equals and toString use all five fields, and hashCode feeds every
 * one of them into its result.
 */
package app.session5;

import text.TextFormat;

public final class ShortBreakState {

    public final boolean backgroundStopped;

    public final long configuredDelayMs;

    public final long armedDelayMs;

    public final long backgroundAtMs;

    public final boolean pausedForAnotherApp;


    public ShortBreakState() {
        // Default state: both delays and the background time are zero, and both flags are false.
        this(0L, 0L, 0L, false, false);
    }

    public ShortBreakState(long j, long j2, long j3, boolean z, boolean z2) {
        this.configuredDelayMs = j;
        this.armedDelayMs = j2;
        this.backgroundAtMs = j3;
        this.backgroundStopped = z;
        this.pausedForAnotherApp = z2;
    }

    /**
     * Each set mask bit keeps the old field and ignores the matching argument: 1 configured delay,
     * 2 armed delay, 4 background time, 8 stopped, 16 paused. A clear bit takes the argument
     * instead. For example, mask 29 (16+8+4+1) replaces only the armed delay with j.
     */
    public static ShortBreakState copy(ShortBreakState shortBreakState, long j, long j2, boolean z, boolean z2, int i) {
        // The configured delay has no argument, so a clear bit 1 resets it to 0 rather than taking
        // a caller value.
        long j3 = (i & 1) != 0 ? shortBreakState.configuredDelayMs : 0L;
        if ((i & 2) != 0) {
            j = shortBreakState.armedDelayMs;
        }
        long j4 = j;
        if ((i & 4) != 0) {
            j2 = shortBreakState.backgroundAtMs;
        }
        long j5 = j2;
        if ((i & 8) != 0) {
            z = shortBreakState.backgroundStopped;
        }
        boolean z3 = z;
        if ((i & 16) != 0) {
            z2 = shortBreakState.pausedForAnotherApp;
        }
        boolean z4 = z2;
        return new ShortBreakState(j3, j4, j5, z3, z4);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ShortBreakState)) {
            return false;
        }
        ShortBreakState shortBreakState = (ShortBreakState) obj;
        return this.configuredDelayMs == shortBreakState.configuredDelayMs && this.armedDelayMs == shortBreakState.armedDelayMs && this.backgroundAtMs == shortBreakState.backgroundAtMs && this.backgroundStopped == shortBreakState.backgroundStopped && this.pausedForAnotherApp == shortBreakState.pausedForAnotherApp;
    }

    @Override
    public final int hashCode() {
        // Equal states hash equally, since every field compared by equals also feeds the hash.
        return Boolean.hashCode(this.pausedForAnotherApp) + AppComponents.hashBoolean(AppComponents.hashLong(AppComponents.hashLong(Long.hashCode(this.configuredDelayMs) * 31, this.armedDelayMs), this.backgroundAtMs), this.backgroundStopped);
    }

    @Override
    public final String toString() {
        return TextFormat.concat(new StringBuilder("ShortBreakState(configuredDelayMs=").append(this.configuredDelayMs).append(", armedDelayMs=")
                .append(this.armedDelayMs).append(", backgroundAtMs=").append(this.backgroundAtMs).append(", backgroundStopped=").append(this.backgroundStopped)
                .append(", pausedForAnotherApp="), this.pausedForAnotherApp, ')');
    }
}
