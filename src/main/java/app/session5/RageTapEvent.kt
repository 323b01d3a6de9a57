package app.session5

import ec.TapEvent

/** A rage tap: the run of taps it was made of, in order. */
data class RageTapEvent(val taps: List<TapEvent>) : Analytics()
