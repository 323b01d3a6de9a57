package app.session5

import android.os.SystemClock

/**
 * Milliseconds since boot, counting deep sleep and unaffected by wall-clock changes.
 */
internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke() = SystemClock.elapsedRealtime()
}

/**
 * Nanoseconds since boot, the clock frames and screen contexts are stamped with, for elapsed-time
 * arithmetic.
 */
internal object MonotonicClock : () -> Long {
    override fun invoke() = SystemClock.elapsedRealtimeNanos()
}

/**
 * Wall-clock milliseconds since the epoch.
 */
internal object WallClock : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
