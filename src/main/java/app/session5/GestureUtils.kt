package app.session5

import ec.TapEvent
import gc.ScreenActionSnapshot

object GestureUtils {
    @JvmStatic
    fun isSessionActive(repository: SessionManager2?): Boolean = repository != null && repository.sessionActive.get()

    /**
     * Gives the gesture its id and, unless it is to be dropped, records it on the timeline under
     * the current screen, with the target view resolved for it.
     */
    @JvmStatic
    fun createTapRecord(td: SessionStore2, event: TapEvent, skipRecordInsert: Boolean, timestampUs: Long): RecordedGestureRef {
        val gestureId = td.nextId.getAndIncrement()
        if (!skipRecordInsert) {
            val screenName = td.currentSessionName()
            td.addEvent(GestureEvent(gestureId, timestampUs, screenName, event,
                ScreenActionSnapshot(screenName, emptyList(), event.targetView?.toJson()?.toString(), event.x, event.y)))
            // The store's gesture list, which later scroll updates search by kind.
            td.addEvent(CrashEvent(gestureId, event))
        }
        return RecordedGestureRef(gestureId, timestampUs)
    }
}
