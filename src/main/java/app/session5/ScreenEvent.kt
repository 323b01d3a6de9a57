package app.session5

/** A screen change as tagging reports it to the transition tracker. */
data class ScreenEvent(val name: String, val isUserTagged: Boolean, val isFragment: Boolean)
