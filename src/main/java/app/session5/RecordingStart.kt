package app.session5

/**
 * What asked for a session start: the host's manual start, a return to the foreground, a new
 * session (DefaultSink) or the SDK's own validation.
 */
abstract class RecordingStart

typealias StartRequest = RecordingStart

object ForegroundResume : RecordingStart()

object InternalValidation : RecordingStart()
