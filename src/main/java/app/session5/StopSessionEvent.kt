/*
 * Stop event; by default the reason is BACKGROUND and the upload is not skipped.
 */
package app.session5

/**
 * Stop session with reason
 */
data class StopSessionEvent(
  val stopReason: StopReason = StopReason.BACKGROUND, val skipUpload: Boolean = false
) : SessionEvent() {

  override fun toString(): String = "StopSession(stopReason=$stopReason, skipUpload=$skipUpload)"
}
