package app.session5

/**
 * Cancel progress of one local session.
 */
enum class CancelState {
    IDLE,
    CANCELLING,
    CANCELLED,
    FAILED
}
