package app.session5

/** What asked for a screen tag. */
enum class TagSource { SERVICE_HANDLER, LIFECYCLE, WINDOW_FOCUS }
