package app.session5

enum class StopReason {
    UNKNOWN,
    BACKGROUND,
    MANUAL,
    CRASH,
    CANCELLED
}

/**
 * The reason a session stops, as the stop and cancel paths name it.
 */
typealias JobState = StopReason
