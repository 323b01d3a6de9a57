package app.session5

import ec.TapEvent

/**
 * A named gesture entry of the event store.
 */
data class GestureEvent(val name: String) : Analytics()

/**
 * A recorded gesture of the event store: its gesture id and the gesture.
 */
data class CrashEvent(val id: Long, val state: TapEvent) : Analytics()
