package app.session5

enum class StopReason {
    UNKNOWN,
    BACKGROUND
}
