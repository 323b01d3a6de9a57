package app.session5

/**
 * The clock readings taken when a session's clock starts.
 */
data class TimestampSample(
    val sessionStartNs: Long,
    val realtimeMs: Long,
    val wallClockMs: Long,
    val localSessionId: String,
)
