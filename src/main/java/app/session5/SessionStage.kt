package app.session5

enum class SessionStage {
    REVERIFY,
}
