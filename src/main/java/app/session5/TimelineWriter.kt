package app.session5

import java.io.File
import org.json.JSONObject
import util.FileHelper

/**
 * Writes the recording session's timeline (events, screens, ANRs, caught exceptions, as
 * [JsonPayloadBuilder] serialises the session store) and the user's identity and properties to the
 * session folder's data file (data.txt, the name the recording start clears), so a crash leaves the
 * data recorded up to the last checkpoint.
 */
class TimelineWriter(private val container: ServiceContainer) {
    fun writeCheckpoint() {
        val sessionId = AppComponents.currentSessionId() ?: return
        val seconds = container.getLifecycleManager().timing.elapsedMicros() / 1_000_000f
        val payload = JsonPayloadBuilder().buildPayload(SessionHelper.buildSessionSnapshot(container.getSessionStore(), seconds))
        val json = JSONObject()
            .put("events", payload.events)
            .put("screenTimeline", payload.screenTimeline)
            .put("anrs", payload.anrs)
            .put("caughtExceptions", payload.caughtExceptions)
            .put("userProperties", container.userSession.toJson())
        File(FileHelper.sessionDirectory(sessionId), "data.txt").writeText(json.toString())
    }
}
