/*
 * Moves session ids from the store's pending queue into its queued set, giving each the default
 * token, and keeps the ids last taken from pending in completedIds.
 */
package app.session5

import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

internal class UploadQueueState(internal val state: QueueStore) {
    internal val observers: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList()
    internal val pendingIds: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()
    internal var flushed: Boolean = false
    internal val completedIds: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()

    /**
     * Returns the first preferred id, or raw when preferred is null or empty.
     */
    internal fun resolveSessionId(raw: String): String =
        state.preferred?.firstOrNull() ?: raw

    internal fun flush() {
        val pending = ArrayList<String>()
        val pendingQueue = state.pending
        pending.addAll(pendingQueue!!)
        val cached = ArrayList<String>()
        // Completed and preferred ids join only the first flush: pending [a], completed [b],
        // preferred [c] registers [a,b,c], and a later flush with pending [d] registers only [d].
        if (!flushed) {
            cached.addAll(state.completed!!)
            cached.addAll(state.preferred!!)
            flushed = true
        }
        pending.addAll(cached)
        if (pending.isNotEmpty()) {
            register(pending)
        }
        completedIds.clear()
        completedIds.addAll(pendingQueue)
        pendingQueue.clear()
    }

    internal fun register(sessions: ArrayList<String>) {
        state.queued.addAll(sessions)
        sessions.forEach { state.tokens[it] = state.defaultValue }
    }
}
