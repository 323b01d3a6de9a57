/*
 * Stores in the controller's frameFeeder a timed value for the moment timestamp milliseconds ago,
 * with session-clock millis when the event bus resolves. A null manager, a timestamp ≤ 0 or no
 * feeder changes nothing.
 */
package app.session5

import android.os.SystemClock

internal class SessionTimingUpdater(
    private val timestamp: Long,
) : (ScreenVideoController?) -> Unit {
    override fun invoke(manager: ScreenVideoController?) {
        if (manager == null || timestamp <= 0) return

        val feeder = manager.frameFeeder ?: return
        val clock = try {
            ServiceContainer.instanceHolder.getInstance().getEventBus()
        } catch (e: Exception) {
            null
        }
        val clockEvent = clock?.let { DiagnosticMessage(it, 4) }

        // A timestamp of 250 gives now minus 250,000,000 ns.
        val resolvedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - (timestamp * 1_000_000L)

        val timedFeed = AppComponents.createTimedValue(resolvedRealtimeNanos, (clockEvent?.payload as SessionClock?)?.elapsedMillisAt(resolvedRealtimeNanos))

        feeder.latest.set(timedFeed)
    }
}
