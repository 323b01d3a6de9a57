package app.model

/** A toast to show: its style, duration and text. */
class ToastRequest(
    @JvmField val style: Any?,
    @JvmField val duration: Int,
    @JvmField val text: Any?,
)
