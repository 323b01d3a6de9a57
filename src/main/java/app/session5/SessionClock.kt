package app.session5

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Elapsed-time arithmetic for a single recording session, with paused time excluded.
 */
class SessionClock {
    /**
     * Realtime values are in milliseconds, the same unit as pauseStart and accumulatedPause.
     */
    val realtimeProvider: () -> Long = ElapsedRealtimeClock
    /**
     * Values are in nanoseconds: elapsed time divides by 1000 for microseconds and 1_000_000 for
     * milliseconds.
     */
    val monotonicProvider: () -> Long = MonotonicClock
    val wallClockProvider: () -> Long = WallClock

    @Volatile var active = false
    @Volatile var realtimeStart = 0L
    @Volatile var monotonicStart = 0L
    @Volatile var wallClockStart = 0L

    // Watermark for producing strictly increasing timestamps.
    val lastTimestamp = AtomicLong(Long.MIN_VALUE)

    // Pause accounting.
    @Volatile var pauseStart = 0L
    /**
     * pauseStart of 0 means not paused; accumulatedPause holds completed pauses in milliseconds.
     */
    @Volatile var accumulatedPause = 0L

    /** The short break allowed in the background before the session stops, in milliseconds. */
    @Volatile var delay = 0L

    fun startSession(realtimeStartMillis: Long, localSessionId: String): TimestampSample {
        active = true
        realtimeStart = realtimeStartMillis
        // A monotonic start of 0 is treated as unset, and elapsed time falls back to realtime
        // arithmetic.
        monotonicStart = monotonicProvider()
        wallClockStart = wallClockProvider()
        // Clear pause anchors left over from a previous session.
        pauseStart = 0L
        accumulatedPause = 0L
        // Resetting the watermark lets the new session's timestamps start again from its own
        // elapsed time.
        lastTimestamp.set(Long.MIN_VALUE)
        return TimestampSample(monotonicStart, realtimeStart, wallClockStart, localSessionId)
    }

    fun snapshotSession(localSessionId: String): StopAnchor? {
        if (!active) {
            return null
        }

        val stopMonotonicNanos = monotonicProvider()
        return StopAnchor(
            monotonicNs = stopMonotonicNanos,
            relativeMs = elapsedMillisAt(stopMonotonicNanos),
            startWallClockMs = wallClockStart,
            stopWallClockMs = wallClockProvider(),
            localSessionId = localSessionId
        )
    }

    /**
     * Returns a strictly increasing, non-negative timestamp in microseconds.
     */
    fun nextTimestamp(): Long {
        val tsMicros = elapsedMicros()

        while (true) {
            val previous = lastTimestamp.get()
            // Example: elapsed 5000 µs and previous 5000 gives 5001, so two calls in the same
            // microsecond still differ. A failed compareAndSet means another thread advanced the
            // watermark, and the loop retries.
            val next = maxOf(tsMicros, previous + 1)
            if (lastTimestamp.compareAndSet(previous, next)) {
                return positiveElapsedTimestamp(next)
            }
        }
    }

    /**
     * Elapsed microseconds since the monotonic start, minus paused time.
     * Falls back to [elapsedMillis] * 1000 when the monotonic start is not set.
     */
    fun elapsedMicros(): Long {
        val baseline = monotonicStart
        return if (active && baseline != 0L) {
            // Example: 2_500_000_000 ns elapsed is 2_500_000 µs; a 300 ms pause removes 300_000
            // µs, leaving 2_200_000.
            val monotonicElapsed = (monotonicProvider() - baseline) / 1000L
            // Subtract pause time in milliseconds, scaled to microseconds.
            val totalPauseMs = accumulatedPause + computePausedElapsed(realtimeProvider())
            maxOf(0L, monotonicElapsed - totalPauseMs * 1000L)
        } else {
            elapsedMillis() * 1000L
        }
    }

    /**
     * Elapsed milliseconds from the monotonic start to [monotonicAnchor], minus paused time.
     * Falls back to [elapsedMillis] when the monotonic start is not set.
     */
    fun elapsedMillisAt(monotonicAnchor: Long): Long {
        val baseline = monotonicStart
        if (!active || baseline == 0L) return elapsedMillis()
        // Paused time is measured up to the current realtime, not up to the anchor.
        val anchorElapsedMs = (monotonicAnchor - baseline) / 1_000_000L

        val now = realtimeProvider()
        val pausedElapsed = computePausedElapsed(now)
        val totalPause = accumulatedPause + pausedElapsed
        return max(0L, anchorElapsedMs - totalPause)
    }

    /**
     * Elapsed milliseconds since the realtime start, excluding paused time;
     * 0 when the clock is inactive.
     */
    fun elapsedMillis(): Long {
        if (!active) return 0L
        val now = realtimeProvider()
        val raw = now - realtimeStart
        val pausedElapsed = computePausedElapsed(now)
        return max(0L, raw - (accumulatedPause + pausedElapsed))
    }

    /** The anchor of the latest recording start: its session, frame time (ns) and realtime (ms). */
    @Volatile var recordingAnchor: RecordingAnchor? = null

    fun recordAnchor(sessionId: String, relativeNs: Long, realtimeMs: Long) {
        recordingAnchor = RecordingAnchor(sessionId, relativeNs, realtimeMs)
    }

    /** The session time now, in microseconds (paused time excluded). */
    fun sessionTimeUs(): Long = elapsedMicros()

    /** A monotonic instant in nanoseconds as session time in milliseconds. */
    fun toRelativeTime(monotonicNanos: Long): Long = elapsedMillisAt(monotonicNanos)

    /** The session time now, in milliseconds. */
    fun current(): Long = elapsedMillis()

    /**
     * Time elapsed in the current pause, or 0 when not paused.
     */
    private fun computePausedElapsed(now: Long): Long {
        // A pause start later than now, such as from a clock change, yields 0 rather than a
        // negative value.
        return if (pauseStart > 0) max(0L, now - pauseStart) else 0L
    }

    private fun positiveElapsedTimestamp(candidate: Long): Long {
        return max(0L, candidate)
    }
}
