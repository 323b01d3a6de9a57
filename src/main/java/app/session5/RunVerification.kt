package app.session5

// Request to run verification for a trigger
data class RunVerification(
    val trigger: StartRequest,
    val triggerType: String,
    val appKey: String,
    val verificationContext: VerificationContext?,
    val localSessionId: String,
    val queued: Boolean
) : VerificationTask() {
}
