package app.session5

/**
 * Monotonic and wall-clock readings taken together for one local session's stop.
 */
data class StopAnchor(
    val monotonicNs: Long,
    val relativeMs: Long,
    val localSessionId: String,
    val startWallClockMs: Long,
    val stopWallClockMs: Long,
)
