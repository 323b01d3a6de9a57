package app.session5

internal object RecordingDurationSupplier {
    operator fun invoke(): Float {
        val app = App.getInstance()
        val timer = app.sessionStateController.timing
        // Microseconds become milliseconds, for example 2,500 us gives 2.5; outside
        // an active session the result is 0.
        return if (app.sessionStateController.current() is ActiveState) {
            (timer.elapsedMicros() / 1_000f)
        } else {
            0f
        }
    }
}
