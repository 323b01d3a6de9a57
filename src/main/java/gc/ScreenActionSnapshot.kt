package gc

import ec.ViewState

/** The views under the screen at touch down, bottom first, with the touch point. */
data class ScreenActionSnapshot(
    val screenName: String,
    val trail: List<ViewState>,
    val screenActionJson: String?,
    val touchX: Int,
    val touchY: Int,
) {
    companion object {
        @JvmField
        val EMPTY = ScreenActionSnapshot("", emptyList(), null, 0, 0)
    }
}
