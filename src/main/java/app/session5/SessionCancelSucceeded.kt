package app.session5

data class SessionCancelSucceeded(
    val localSessionId: String,
    val backendSessionId: String?,
    val reason: CancelReason,
    val durationMs: Long,
    val endTime: Long = System.currentTimeMillis()
) : SessionCancelEvent()
