package app.session5

/**
 * Why the session lifecycle failed; INVALID_APP_KEY marks a killed app key.
 */
enum class ErrorCode {
    INVALID_APP_KEY,
    VERIFICATION_FAILED,
    PRECONDITION_FAILED,
    INTERNAL_ERROR
}
