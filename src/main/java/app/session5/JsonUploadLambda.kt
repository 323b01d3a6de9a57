package app.session5

import org.json.JSONObject

internal class JsonUploadLambda(
    private val scope: SessionStopper,
    private val payload: JSONObject
) {
    /**
     * Serializes the payload again on every call and stops the session (not as a manual stop)
     * with it as the stop reason.
     */
    suspend operator fun invoke(): Any? {
        val payloadString = payload.toString()
        return RecordingUtils.executeWithDefaults(scope, isManual = false, reason = payloadString)
    }
}
