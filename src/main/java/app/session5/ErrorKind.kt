package app.session5

/**
 * Why a verification failed. SessionManager3 maps these by ordinal: 0 marks the app key killed,
 * 1 is a network error, any other a plain verification failure.
 */
enum class ErrorKind {
    INVALID_APP_KEY,
    NETWORK_ERROR,
    SERVER_ERROR,
}
