package app.session5

/**
 * Returns null instead of throwing when the verification result can't be fetched.
 */
internal class VerificationResultSupplier(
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
