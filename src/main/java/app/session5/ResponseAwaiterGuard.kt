package app.session5

/** The gate RecordingServiceHolder hands its upload manager. */
typealias ResponseAwaiterGuard = DebugLogGate
