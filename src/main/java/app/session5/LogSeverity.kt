package app.session5

/** The severity of an SDK log entry. */
enum class LogSeverity {
    INFO,
    ERROR,
    DEBUG,
    WARNING,
}
