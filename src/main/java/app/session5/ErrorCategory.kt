package app.session5

/** Why an upload failed: no usable config, a 4xx or 5xx reply, or a failed check after success. */
enum class ErrorCategory {
    CONFIG,
    CLIENT,
    SERVER,
    VALIDATION
}
