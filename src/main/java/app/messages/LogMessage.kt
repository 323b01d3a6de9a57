package app.messages

/** Log line of a start skipped while the recording budget is blocked (SessionStartTask). */
class LogMessage(private val kind: Int) : com.uxcam.screenaction.log.LogMessage {
    override fun build(): String = "validateAndStartVerification skipped: recording budget blocked"
}
