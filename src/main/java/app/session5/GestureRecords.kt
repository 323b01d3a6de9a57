package app.session5

import ec.TapEvent


/**
 * A recorded gesture of the event store: its gesture id and the gesture.
 */
data class CrashEvent(val id: Long, val state: TapEvent) : Analytics()
