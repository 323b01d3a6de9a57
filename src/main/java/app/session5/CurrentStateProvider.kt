/*
 * Returns the shared service container's activity monitor as the recording session stopper.
 */
package app.session5

object CurrentStateProvider: RecordingSessionStopperProvider {
    override fun invoke(): RecordingSessionStopper? {
        return ServiceContainer.getInstance().lazyActivityMonitor.value
    }
}
