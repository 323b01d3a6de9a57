/*
 * Builds a TimelineBuilder over the session store, returning null if anything throws.
 */
package app.session5

object SafeSettingsProvider : Function0<Any?> {
    override fun invoke(): Any? {
        return try {
            TimelineBuilder(ServiceContainer.getInstance().getSessionStore())
        } catch (_: Throwable) {
            null
        }
    }
}
