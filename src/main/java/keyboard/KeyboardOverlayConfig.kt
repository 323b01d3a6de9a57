package keyboard

/** Where the keyboard mask's height is read from: window insets (Android 11+) or the decor view's shrink. */
enum class OverlayPlacement { INSETS, DECOR_DELTA }

/** How the keyboard mask follows the keyboard's show/hide animation. */
enum class OverlayAnimation { ANIMATED }

/** Settings of the mask drawn over the on-screen keyboard. */
data class KeyboardOverlayConfig(
    val placement: OverlayPlacement,
    val animation: OverlayAnimation,
    val minKeyboardHeightPx: Int,
    val includeAutocorrect: Boolean,
)
