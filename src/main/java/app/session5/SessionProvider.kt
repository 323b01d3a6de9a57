/*
 * Returns the event bus's current value each time it is invoked.
 */
package app.session5

internal class SessionProvider(
    private val session: ServiceContainer,
) : () -> Any? {
    override fun invoke(): Any? = session.eventBus.current()
}
