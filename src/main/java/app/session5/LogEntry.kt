package app.session5

import org.json.JSONObject

/**
 * One line of the debug log file (AppServices.buildLogEntry): written by RecordingUtils.writeDebugLog
 * through toString(), as a JSON object.
 */
class LogEntry(
    val timestamp: String,
    val tag: String,
    val deviceInfo: String?,
    val message: String?,
    val sessionSeconds: Float,
    val screenName: String?,
    val environment: String?,
    val appKey: String,
    val extras: JSONObject,
    val timeMillis: Long,
    val deviceId: String?,
    val packageName: String?
) {
    override fun toString(): String {
        val json = JSONObject()
        json.put("time", timestamp)
        json.put("tag", tag)
        json.put("device", deviceInfo)
        json.put("message", message)
        json.put("sessionTime", sessionSeconds.toDouble())
        json.put("screen", screenName)
        json.put("environment", environment)
        json.put("appKey", appKey)
        json.put("data", extras)
        json.put("timestamp", timeMillis)
        json.put("deviceId", deviceId)
        json.put("package", packageName)
        return json.toString()
    }
}
