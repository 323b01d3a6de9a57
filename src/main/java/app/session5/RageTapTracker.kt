package app.session5

import ec.TapEvent

/**
 * The current run of taps close in place and time. A run of at least [minTapCount] taps is
 * recorded as a rage tap when it ends.
 */
class RageTapTracker(val minTapCount: Int, val threshold: Float, val radius: Int) {
    val taps = ArrayList<TapEvent>()

    fun addTap(event: TapEvent) {
        taps.add(event)
    }

    fun flush() {
        if (taps.size >= minTapCount) {
            ServiceContainer.getInstance().getSessionStore().addEvent(RageTapEvent(ArrayList(taps)))
        }
        taps.clear()
    }
}
