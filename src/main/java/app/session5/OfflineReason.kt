package app.session5

/**
 * Why a session runs without a backend session id.
 */
enum class OfflineReason {
    NETWORK_ERROR
}
