package messages

import app.session5.RecordingAnchor
import app.session5.SessionContext
import com.uxcam.screenaction.log.LogMessage

/** Log line of a recording start: the session context and the anchor it starts from. */
class StartLogMessage(
    private val context: SessionContext,
    private val kind: Int,
    private val anchor: RecordingAnchor
) : LogMessage {
    override fun build(): String =
        "[RECORDING_SESSION_START] step=$kind local=${context.localSessionId} backend=${context.backendSessionId}" +
            " anchorNs=${anchor.anchorNs} anchorRealtimeMs=${anchor.anchorRealtimeMs}"
}
