package app.session5

/** Cancels the verification the manager has in progress (SessionRestartJob, before a new start). */
internal class CancelVerificationJob(private val manager: VerificationController) {
    suspend fun run() {
        manager.cancelVerification()
    }
}
