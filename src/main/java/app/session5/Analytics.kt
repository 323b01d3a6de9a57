package app.session5

/**
 * Base of the session's stored events and of the scheduler / tagging results (the code also names
 * it RecordingUtils as a type); the static helpers stay on RecordingUtils.
 */
abstract class Analytics
