package tagging

import transition.CaptureSettings

/** The screen names a frame is masked under, and the transition regions to mask. */
data class ResolvedScreen(
    val screenName: String?,
    val previousScreenName: String?,
    val patternText: String?,
    val settings: CaptureSettings?,
)

/** Holds the screen last tagged; [resolve] gives it to the masking pass. */
class ScreenResolver {
    @Volatile
    var current: ResolvedScreen = ResolvedScreen(null, null, null, null)

    fun resolve(): ResolvedScreen = current
}
