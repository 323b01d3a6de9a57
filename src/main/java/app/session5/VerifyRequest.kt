package app.session5

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private val verifyClient = HttpUploader()

/**
 * Posts the verification of [appKey] to the environment's base URL and turns the reply into a
 * SettingsSuccess (cached for the app key and the session) or a FailureResult2. When the backend
 * can't be reached, the settings cached for the app key stand in, if any.
 */
internal fun verifyRequest(context: VerificationContext, manager: VerificationManager, appKey: String): RecorderBase {
    val baseUrl = context.environment.baseUrl
        ?: return FailureResult2(ErrorKind.NETWORK_ERROR, "No verification URL set")
    val sessionId = context.sessionInfo?.backendSessionId
    val body = JSONObject().apply {
        put("appKey", appKey)
        put("sessionId", sessionId)
        put("platform", context.deviceInfo.platform)
        put("osVersion", context.deviceInfo.osVersion)
        put("packageName", context.appInfo.packageName)
        put("pendingSessions", context.pendingCounts?.sessions)
        put("pendingVideos", context.pendingCounts?.videos)
        put("forceRefresh", context.forceRefresh)
    }
    val request = Request.Builder()
        .url("$baseUrl/verify")
        .apply { context.environment.customHeaders.forEach { (name, value) -> header(name, value) } }
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    val json = try {
        verifyClient.client.newCall(request).execute().use { response ->
            if (response.code >= 500) {
                return FailureResult2(ErrorKind.SERVER_ERROR, "Verification failed with HTTP ${response.code}")
            }
            JSONObject(response.body?.string().orEmpty())
        }
    } catch (e: IOException) {
        return manager.loadCachedVerification(appKey)
            ?: FailureResult2(ErrorKind.NETWORK_ERROR, e.message, exception = e)
    } catch (e: org.json.JSONException) {
        return FailureResult2(ErrorKind.SERVER_ERROR, "Unreadable verification response", exception = e)
    }
    if (!json.optBoolean("status")) {
        return FailureResult2(ErrorKind.INVALID_APP_KEY, manager.extractErrorMessage(json), retryable = false)
    }
    val backendSessionId = json.optJSONObject("data")?.optString("sessionId")?.takeIf { it.isNotEmpty() } ?: sessionId
    val settings = manager.parseVerification(backendSessionId, json)
        ?: return FailureResult2(ErrorKind.SERVER_ERROR, "Verification response has no data")
    val success = SettingsSuccess(settings, manager.parseUploadExpiry(json), manager.parseSettings(json, context), json)
    manager.cacheVerification(appKey, backendSessionId.orEmpty(), success)
    return success
}
