package app.session5

/**
 * A start that took the lifecycle slot and still needs backend verification; a queued one gets its
 * verification context only once the lifecycle confirms it is still pending.
 */
data class VerifyAction(
    val owner: StartRequest,
    val sessionId: String,
    val appKey: String,
    val verificationContext: VerificationContext?,
    val label: String,
    val isQueued: Boolean
) : ResolveResult()
