/*
 * Looks up the state holder for the container's screen action component, returning null instead of
 * throwing when the lookup fails.
 */
package app.session5

class CachedConfigProvider(
    private val configHolder: ServiceContainer
) : () -> StateHolder? {
    override fun invoke(): StateHolder? {
        return try {
            val config = SessionManager.getStateHolder(configHolder.getScreenActionComponent())
            config
        } catch (e: Exception) {
            null
        }
    }
}
