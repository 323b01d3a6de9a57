package app.session5

/** One screen (or overlay window) of a screen context. */
data class ScreenInfo(
    val name: String,
    val activityHash: Int,
    val isUserTagged: Boolean,
    val isFragment: Boolean,
    val isReactNative: Boolean,
    val isFlutter: Boolean,
    val changeSource: ScreenChangeSource,
    val changeTime: Long,
    val changeAnnounced: Boolean
)
