package app.session5

import ec.TapEvent
import gc.ScreenActionSnapshot

/** A recorded gesture on the session's timeline: its id, raw session time, screen and tap. */
class GestureEvent(
    val gestureId: Long,
    val timestamp: Long,
    val name: String,
    val tapEvent: TapEvent,
    val screenActionSnapshot: ScreenActionSnapshot,
) : Analytics()
