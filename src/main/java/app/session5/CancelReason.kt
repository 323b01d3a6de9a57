package app.session5

/**
 * Why a session is cancelled; code is what the cancel maps, queues and the backend request carry.
 */
enum class CancelReason(val code: Int) {
    API_CALL(1),
    DATA_FILTER(2),
    ALREADY_IN_BACKGROUND(3),
    TECH_FAULT(4)
}
