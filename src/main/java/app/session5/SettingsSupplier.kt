/*
 * Each call returns the current value of the container's session stopper, read fresh.
 */
package app.session5

object SettingsSupplier : () -> SessionStopper {
    override fun invoke(): SessionStopper = ServiceContainer.instance.sessionStopper.value
}
