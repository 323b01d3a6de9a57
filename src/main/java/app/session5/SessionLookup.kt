/*
 * Builds the StopAnchor that marks where a session stopped. Under the manager's lock, the timing
 * state supplies the anchor only when the current session snapshot has the requested local id.
 * Otherwise, or when there is no manager, the anchor is assembled from the event bus clock, the
 * device's monotonic clock and the current wall clock.
 */
package app.session5

import android.os.SystemClock

class SessionLookup : (String) -> StopAnchor {
    override fun invoke(sessionId: String): StopAnchor {
        SessionLifecycleManager.instance?.let { sessionLifecycleManager ->
            val anchor = synchronized(sessionLifecycleManager.lock) {
                val timingState = sessionLifecycleManager.timing
                val current = sessionLifecycleManager.sessionSnapshot
                if (current != null && current.localSessionId == sessionId) {
                    timingState.snapshotSession(current.localSessionId)
                } else {
                    null
                }
            }
            if (anchor != null) return anchor
        }
        // A failing container lookup leaves no clock, so the relative time and the start
        // wall-clock time both become 0. The start time is also 0 while the clock is not active.
        val liveClock = runCatching { ServiceContainer.instanceHolder.getInstance().getEventBus() }.getOrNull()
        val elapsedMillis = liveClock?.elapsedMillis()
            ?: 0L
        val wallClockStartMillis = if (liveClock?.active == true)
            liveClock.wallClockStart
        else
            0L
        val wallClockNowMillis = System.currentTimeMillis()
        return StopAnchor(
            monotonicNs = SystemClock.elapsedRealtimeNanos(),
            relativeMs = elapsedMillis,
            startWallClockMs = wallClockStartMillis,
            stopWallClockMs = wallClockNowMillis,
            localSessionId = sessionId,
        )
    }
}
