/*
 * Pairs typed session, recording, upload, quality and log settings with the raw settings JSON.
 */
package app.session5

import org.json.JSONObject

data class VerifiedSettings(
    val sessionId: String?,
    val recordingEnabled: Boolean,
    val uploadEnabled: Boolean,
    val videoQuality: Int?,
    val logLevel: Int?,
    val rawSettings: JSONObject
)
