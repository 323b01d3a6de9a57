package app.session5

import android.os.SystemClock

/**
 * Milliseconds since boot, counting deep sleep and unaffected by wall-clock changes.
 */
internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke() = SystemClock.elapsedRealtime()
}
