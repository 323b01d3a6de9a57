package app.session5

/**
 * Each call reads sessionStopper from the container again. Nothing is cached in this object.
 */
object SettingsSupplier : () -> RecordingSessionStopper {
    override fun invoke(): RecordingSessionStopper = ServiceContainer.instance.sessionStopper.value
}
