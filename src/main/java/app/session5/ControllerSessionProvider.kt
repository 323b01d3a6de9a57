/*
 * Each call returns the current state from the controller's session state controller.
 */
package app.session5

internal class ControllerSessionProvider(val controller: ServiceContainer) :
    () -> Any {
    override operator fun invoke() = controller.sessionStateController.current()
}
