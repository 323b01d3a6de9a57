package androidx.slidingpanelayout.widget

/** Told of a panel slide: panel index and slide fraction. */
interface a_2 {
    fun q(index: Int, fraction: Float)
}
