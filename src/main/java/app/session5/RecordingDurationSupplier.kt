package app.session5

internal object RecordingDurationSupplier {
    operator fun invoke(): Float {
        val app = App.getInstance()
        val timer = app.recordingTimer()
        // Nanoseconds become milliseconds, for example 2,500,000 ns gives 2.5; outside
        // ServiceStatus the result is 0.
        return if (app.stateHolder().state.current() is ServiceStatus) {
            (timer.elapsedNs() / 1_000_000f)
        } else {
            0f
        }
    }
}
