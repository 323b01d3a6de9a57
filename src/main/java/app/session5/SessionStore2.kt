/*
 * Keeps recorded analytics in memory. Screen transitions and first frames are keyed by context id,
 * and other event kinds go into one list per type. addEvent routes each event by its runtime type:
 * it keeps the first transition and the earliest frame for each context, and drops unknown types.
 * Readers use a list of transitions sorted by time, then id, which is built on demand and cached.
 * A new transition, a removal or a reset clears that cache.
 */
package app.session5

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class SessionStore2 {
    /**
     * Keyed by context id, and holds the earliest first frame seen for each context.
     */
    internal val timedEvents = ConcurrentHashMap<Long, FirstFrameForContext>()
    internal val sessionsById = ConcurrentHashMap<Long, ScreenTransition>()
    /**
     * Starts at 1, and SessionResetter sets it back to 1.
     */
    internal val nextId = AtomicLong(1)
    internal val listenerEvents = CopyOnWriteArrayList<EventLogged>()
    internal val gestureEvents = CopyOnWriteArrayList<GestureEvent>()
    internal val screenEvents = CopyOnWriteArrayList<AnrRecorded>()
    internal val networkEvents = CopyOnWriteArrayList<CaughtExceptionRecorded>()
    internal val crashEvents = CopyOnWriteArrayList<CrashEvent>()
    internal val viewEvents = CopyOnWriteArrayList<GestureScreenActionUpdated>()
    internal val sensorEvents = CopyOnWriteArrayList<GestureScreenActionNamed>()
    internal val logEvents = CopyOnWriteArrayList<RageTapEvent>()
    @Volatile
    internal var cachedSortedSessions: List<ScreenTransition>? = null

    @Synchronized
    fun addEvent(event: Analytics) {
        when (event) {
            is ScreenTransition -> {
                // The first transition for a context wins; a duplicate id leaves both the map and
                // the cache unchanged.
                val previous = sessionsById.putIfAbsent(event.contextId, event)
                if (previous == null) cachedSortedSessions = null
                return
            }
            is FirstFrameForContext -> {
                // Keep the earliest frame per context; retry if another thread changed the entry.
                while (true) {
                    val existing = timedEvents[event.contextId]
                    if (existing != null) {
                        // Example: the existing frame is at 1000 ms and 5 ns. A new frame at 1000
                        // ms and 3 ns replaces it, while one at 1000 ms and 5 ns, or at 1001 ms,
                        // is ignored.
                        if (event.captureTimeMs > existing.captureTimeMs) return
                        if (event.captureTimeMs == existing.captureTimeMs && event.monotonicNs >= existing.monotonicNs) {
                            return
                        }
                    }
                    val success = if (existing == null) {
                        timedEvents.putIfAbsent(event.contextId, event) == null
                    } else {
                        timedEvents.replace(event.contextId, existing, event)
                    }
                    if (success) return
                }
            }
            is EventLogged -> listenerEvents.add(event)
            is GestureEvent -> gestureEvents.add(event)
            is AnrRecorded -> screenEvents.add(event)
            is CaughtExceptionRecorded -> networkEvents.add(event)
            is CrashEvent -> crashEvents.add(event)
            is GestureScreenActionUpdated -> viewEvents.add(event)
            is GestureScreenActionNamed -> sensorEvents.add(event)
            is RageTapEvent -> logEvents.add(event)
            else -> return
        }
    }

    @Synchronized
    fun removeSession(id: Long) {
        timedEvents.remove(id)
        // Both maps share context id keys, so one id removes both the frame and the transition.
        // The cache is cleared only if a transition was present.
        if (sessionsById.remove(id) != null) {
            cachedSortedSessions = null
        }
    }

    fun currentSessionName(): String {
        // The last sorted entry is the latest transition, with the highest context id winning a
        // time tie; an empty store gives "unknown".
        return sortedSessions().lastOrNull()?.screenName ?: "unknown"
    }

    /** The screen recorded under this context id, when it carries this screen name. */
    fun findRecord(contextId: Long, screenName: String): ScreenTransition? =
        sessionsById[contextId]?.takeIf { it.screenName == screenName }

    fun currentSessionStart(): Long {
        // Returns the latest transition's context id rather than its time, or 0 when there are no
        // transitions.
        return sortedSessions().lastOrNull()?.contextId ?: 0L
    }

    /**
     * Finds the last transition whose time is at or before the timestamp, taking the highest
     * context id among equal times. Example: with times 100, 200 and 300, timestamp 250 gives the
     * 200 entry, while timestamp 50 leaves result at -1, so null is returned.
     */
    fun sessionAt(timestampMicros: Long): ScreenTransition? {
        val sessions = sortedSessions()
        if (sessions.isEmpty()) return null
        var low = 0
        var high = sessions.lastIndex
        var result = -1
        while (low <= high) {
            // The unsigned shift halves the sum without going negative if the addition overflows.
            val mid = (low + high) ushr 1
            val midTimestamp = sessions[mid].rawSessionTimeUs
            if (midTimestamp <= timestampMicros) {
                result = mid
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        return sessions.getOrNull(result)
    }

    @Synchronized
    fun sortedSessions(): List<ScreenTransition> {
        val cached = cachedSortedSessions
        if (cached != null) return cached
        // Ordered by time, then context id (TimelineBuilder searches on both). Rebuilt lazily;
        // new sessions, removals and resets clear the cache.
        val sorted = sessionsById.values.sortedWith(compareBy<ScreenTransition> { it.rawSessionTimeUs }.thenBy { it.contextId })
        cachedSortedSessions = sorted
        return sorted
    }
}
