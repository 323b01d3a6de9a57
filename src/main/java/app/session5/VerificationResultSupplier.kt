package app.session5

/** What the cancel path waits on for a stop: the session stopper. */
typealias ScreenActionVerificationResult = SessionStopper

/**
 * Returns null instead of throwing when the verification result can't be fetched.
 */
class VerificationResultSupplier(
    private val store: ServiceContainer,
) : () -> ScreenActionVerificationResult? {
    override fun invoke(): ScreenActionVerificationResult? {
        return try {
            store.getScreenActionComponent().getVerificationResult()
        } catch (_: Exception) {
            null
        }
    }
}
