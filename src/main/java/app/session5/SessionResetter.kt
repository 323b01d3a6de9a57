/*
 * Clears recorded session state in one pass. It first folds the holder's pending, observer and
 * completed lists into the tag state, and re-registers them if any tags were mapped. It then
 * empties every collection in SessionStore2 and restarts its id counter. Last, it runs the reset
 * callback and clears the current session.
 */
package app.session5

import app.session4.FragmentStateSaver
import com.uxcam.datamodel.c_2
import java.util.ArrayList

internal class SessionResetter(
    private val sessionStore: SessionStore2,
    private val dataModel: c_2,
    private val screenTagState: FragmentStateSaver,
    private val onReset: GestureRefClearer,
) {
    fun reset() {
        val holder = screenTagState.stateHolder as UploadQueueState
        val state = holder.state
        // These three appends happen whether or not any tags are mapped.
        state.firstTags.addAll(holder.pendingIds)
        state.secondTags.addAll(holder.observers)
        state.thirdTags.addAll(holder.completedIds)
        if (state.tagMap.isNotEmpty()) {
            state.tags.clear()
            state.tagMap.clear()
            val reversedTags = ArrayList<Any>()
            // Tags are registered in this order: second tags, then first, then third.
            reversedTags.addAll(state.secondTags)
            reversedTags.addAll(state.firstTags)
            reversedTags.addAll(state.thirdTags)
            @Suppress("UNCHECKED_CAST")
            holder.register(reversedTags as ArrayList<String>)
        }
        // Locking the store uses the same monitor as its @Synchronized methods, so addEvent and
        // sortedSessions cannot interleave with this clearing.
        synchronized(sessionStore) {
            sessionStore.timedEvents.clear()
            sessionStore.sessionsById.clear()
            sessionStore.listenerEvents.clear()
            sessionStore.gestureEvents.clear()
            sessionStore.screenEvents.clear()
            sessionStore.networkEvents.clear()
            sessionStore.crashEvents.clear()
            sessionStore.viewEvents.clear()
            sessionStore.sensorEvents.clear()
            sessionStore.logEvents.clear()
            sessionStore.cachedSortedSessions = null
            sessionStore.nextId.set(1)
        }
        onReset()
        dataModel.currentSession = null
    }
}
