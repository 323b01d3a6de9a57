package app.session5

internal class CachedConfigProvider(
    private val configHolder: ServiceContainer
) : () -> StateHolder? {
    /**
     * Returns null instead of throwing when the config lookup fails.
     */
    override fun invoke(): StateHolder? {
        return try {
            val config = (configHolder.getScreenActionComponent().holder).value
            config
        } catch (e: Exception) {
            null
        }
    }
}
