package app.video

import app.source.PeriodId
import app.metrics.ListenerEvent

/**
 * An ExoPlayer controller wrapper (DispatchTask kinds 16/17): [listener] holds the player internals
 * a: s the analytics collector, F the listener set.
 */
class ViewController(@JvmField val listener: Listener) {
    class Listener(@JvmField val a: Internals)

    class Internals(@JvmField val s: AnalyticsCollector, @JvmField val F: ListenerSet)

    /** The player's listeners; each is handed every event sent to the set. */
    class ListenerSet {
        @JvmField
        val listeners = java.util.concurrent.CopyOnWriteArrayList<(androidx.media3.exoplayer.b_2) -> Unit>()

        fun notifyListener(event: androidx.media3.exoplayer.b_2) = listeners.forEach { it(event) }
    }

    /** Sends player events stamped with the current period. */
    class AnalyticsCollector {
        @JvmField
        val periodTracker = PeriodTracker()

        @JvmField
        val events = ArrayList<Triple<Any, Int, ListenerEvent>>()

        fun createEventTime(periodId: PeriodId?): Any = Pair(System.nanoTime(), periodId)

        fun sendEvent(eventTime: Any, eventFlag: Int, event: ListenerEvent) {
            events.add(Triple(eventTime, eventFlag, event))
        }
    }

    class PeriodTracker {
        @JvmField
        var currentPeriodId: Any? = null
    }
}
