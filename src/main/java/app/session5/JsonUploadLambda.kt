package app.session5

import org.json.JSONObject

internal class JsonUploadLambda(
    private val scope: SessionStopper,
    private val payload: JSONObject
) {
    /**
     * Serializes the payload again on every call and sends it uncompressed.
     */
    suspend operator fun invoke(): Any? {
        val payloadString = payload.toString()
        return RecordingUtils.executeWithDefaults(scope, compress = false, data = payloadString)
    }
}
