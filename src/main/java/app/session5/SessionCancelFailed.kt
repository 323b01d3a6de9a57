package app.session5

data class SessionCancelFailed(
    val localSessionId: String?,
    val backendSessionId: String?,
    val reason: CancelReason?,
    val errorMessage: String?,
    val retryable: Boolean,
    val timestamp: Long = System.currentTimeMillis()
) : SessionCancelEvent()
