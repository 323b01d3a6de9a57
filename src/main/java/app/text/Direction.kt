package app.text

/** Which sides an inset covers. */
enum class Direction { NONE, ALL }
