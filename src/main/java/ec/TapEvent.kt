package ec

/**
 * One gesture at a point: kind 0 tap, 1 double tap, 2..5 swipe up/down/left/right, 6 long press,
 * 10 orientation, 11 trail (its samples in [subEvents]), 12 scroll sample. [timeSeconds] is
 * session time.
 */
class TapEvent(
    @JvmField var kind: Int,
    @JvmField var timeSeconds: Float,
    @JvmField var x: Int,
    @JvmField var y: Int,
    @JvmField val screenX: Int,
    @JvmField val screenY: Int,
    @JvmField val wallMs: Long,
) {
    @JvmField var orientation = 0
    @JvmField var subEvents: List<TapEvent> = ArrayList()
    /** True when the target view reacts to this gesture. */
    @JvmField var handled = false
    @JvmField var viewState: ViewState? = null
    @JvmField var activityName: String? = null
    @JvmField var group = 0
    @JvmField var index = 0

    val targetView: ViewState? get() = viewState
    val gestureData: Boolean? get() = handled

    fun duplicate(): TapEvent = TapEvent(kind, timeSeconds, x, y, screenX, screenY, wallMs).also {
        it.orientation = orientation
        it.activityName = activityName
    }

    /** A trail starts where and when its first sample does. */
    fun refresh() {
        val first = subEvents.firstOrNull() ?: return
        x = first.x
        y = first.y
        timeSeconds = first.timeSeconds
    }

    override fun toString(): String = "TapEvent(kind=$kind, x=$x, y=$y, time=$timeSeconds, handled=$handled)"
}
