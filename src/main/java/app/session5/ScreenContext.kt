package app.session5

/**
 * Screen identity made of a primary screen and its overlays, with its validity window.
 */
data class ScreenContext(
    val contextId: Long,
    val primaryScreen: ScreenInfo,
    val overlayScreens: List<ScreenInfo>,
    val validFromNs: Long,
    val stableFromNs: Long?,
    val validToNs: Long? = null,
    val sessionEpoch: Long
)
