package app.session5

/** How a screen name came about: automatic (activity), manual (the app's tag) or from a fragment. */
enum class ScreenChangeSource { AUTO, MANUAL, AUTO_FRAGMENT }
