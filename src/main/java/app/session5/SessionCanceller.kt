/*
 * Sends a cancel request for a local session to a URL taken from a cached verification response,
 * retrying on failure. cancelSession first asks findCancelledSessionUrl for the URL. That method
 * reads a JSON string from KeyValueCache and digs out payload.data.cancelledSessionUrl. A missing
 * or unparsable entry gives null, so the call returns a failed Result without touching the
 * network. Otherwise retryWithBackoff runs the API call up to three times, and the lambda rebuilds
 * the JSON body through buildCancelRequest on every attempt. Waits between attempts double from
 * 500 ms.
 */
package app.session5

import android.content.Context
import android.os.Build
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class SessionCanceller(
    private val context: Context,
    private val cache: KeyValueCache = KeyValueCache(context),
) {
    private val apiServiceProvider = NProvider
    /**
     * These keys name fields of the request body; dataKey and cancelledSessionUrlKey instead
     * address the cached verification response.
     */
    private val reasonKey = "reasonForCancellation"
    private val deviceIdKey = "deviceId"
    private val platformKey = "platform"
    private val osVersionKey = "osVersion"
    private val sdkVersionKey = "sdkVersion"
    private val sdkVersionNumberKey = "sdkVersionNumber"
    private val dataKey = "data"
    private val cancelledSessionUrlKey = "cancelledSessionUrl"

    /**
     * @param sessionId — local session whose cached cancel URL is used
     * @param config    — upload configuration for the cancel request
     */
    @JvmName("cancelSession")
    suspend fun cancelSession(
        sessionId: String,
        config: CancelReason,
    ): Result<Unit> {
        try {
            val cancelledFilePath = findCancelledSessionUrl(sessionId)
            // A null URL fails at once, with no retries and no request, whenever the cache has no
            // usable response for this session.
            if (cancelledFilePath == null) {
                return Result.failure(Exception("No cancel URL found for session $sessionId"))
            }

            // With three attempts and a 500 ms start, a run that fails every time waits 500 ms,
            // then 1000 ms, then throws the third failure.
            retryWithBackoff(
                times = 3,
                initialDelayMs = 500,
                block = {
                    apiServiceProvider.cancelSession(cancelledFilePath, buildCancelRequest(sessionId, config.code))
                },
            )

            // The API call's return value is ignored; any attempt that returns without throwing
            // counts as success.
            return Result.success(Unit)
        } catch (e: CancellationException) {
            // This catch must come before the Exception catch, because CancellationException is
            // itself an Exception and would otherwise be turned into a failed Result.
            throw e
        } catch (e: Exception) {
            // Any other exception, including the last retry failure or a NonRetryableException,
            // becomes a failed Result, so callers never see it thrown; cancellation propagates.
            logE(Verbose.LogTag.SESSION_UPLOAD) { "Cancel session failed: ${e.message}" }
            return Result.failure(e)
        }
    }

    /** The cancel request body of a session, as a form post sends it. */
    internal fun buildFormBody(sessionId: String, reason: Int): RequestBody = buildCancelRequest(sessionId, reason)

    /** The HTTP client the cancel requests go through. */
    internal fun httpClientProvider(): AppKeyHasher = apiServiceProvider() as AppKeyHasher

    private fun buildCancelRequest(
        sessionId: String,
        reason: Int,
    ): RequestBody {
        // A cache read that fails, returns null or returns empty falls back to an empty object
        // instead of failing the request.
        val verificationParams: JSONObject =
            try {
                val raw = cache.getString(sessionId)
                if (raw?.isNotEmpty() == true) JSONObject(raw) else JSONObject()
            } catch (e: Exception) {
                logE(Verbose.LogTag.USER_PROPERTIES) { "Failed to get verification params: $e" }
                JSONObject()
            }

        val body =
            JSONObject().apply {
                // The reason is the CancelReason code that cancelSession passes in.
                put(reasonKey, reason)
                put(deviceIdKey, getDeviceId(context))
                put(platformKey, "android")
                put(osVersionKey, Build.VERSION.RELEASE)
                put(sdkVersionKey, "3.10.3")
                put(sdkVersionNumberKey, "637")
            }

        // The body is serialized to a JSON string and sent with the application/json media type.
        return body.toString().toRequestBody("application/json".toMediaType())
    }

    @Suppress("ReturnCount")
    internal fun findCancelledSessionUrl(sessionId: String): String? {
        try {
            // The verification caches the response per backend session under this key, wrapped
            // as its "payload".
            val cacheKey = "verification_cache_session_${sessionId.hashCode()}"
            val response = cache.getString(cacheKey)
            if (response.isNullOrEmpty()) {
                logW(Verbose.LogTag.SESSION_UPLOAD) { "No cached verification response for session $sessionId" }
                return null
            }

            // A response without a "payload" object returns null without logging, unlike the other
            // misses.
            val initWrapper = JSONObject(response).optJSONObject("payload") ?: return null
            val data = initWrapper.optJSONObject(dataKey)
            // optString yields an empty string for an absent key, so an absent URL and an empty
            // URL both take the null return below.
            val cancelledUrl = data?.optString(cancelledSessionUrlKey)

            if (cancelledUrl.isNullOrEmpty()) {
                logW(Verbose.LogTag.SESSION_UPLOAD) { "No cancelledSessionUrl in cached response" }
                return null
            }

            return cancelledUrl
        } catch (e: JSONException) {
            logE(Verbose.LogTag.SESSION_UPLOAD) { "Failed to parse cached verification response: ${e.message}" }
            return null
        }
    }

    private suspend fun <T> retryWithBackoff(
        times: Int,
        initialDelayMs: Long,
        block: suspend () -> T,
    ): T {
        var currentDelay = initialDelayMs
        var lastException: Exception? = null

        // Because repeat is inline, the return below exits retryWithBackoff itself on the first
        // success, skipping the remaining attempts.
        repeat(times) { attempt ->
            try {
                return block()
            } catch (e: Exception) {
                lastException = e
                logW(Verbose.LogTag.SESSION_UPLOAD) { "Cancel attempt ${attempt + 1}/$times failed: ${e.message}" }

                // Don't retry on non-retryable errors
                if (e is NonRetryableException) throw e

                // Wait before next retry (except on last attempt)
                if (attempt < times - 1) {
                    delay(currentDelay)
                    // The delay goes 500, 1000, 2000 ms; with times = 3 the last value is computed
                    // but never waited on.
                    currentDelay = (currentDelay * BACKOFF_MAX_DELAY_FACTOR).toLong()
                }
            }
        }

        // Every failed attempt sets lastException, so the fallback exception is reached only when
        // times is zero.
        throw lastException ?: Exception("Retry failed with unknown error")
    }

    companion object {
        /**
         * This value multiplies the delay after each wait rather than capping it.
         */
        private const val BACKOFF_MAX_DELAY_FACTOR = 2.0
    }
}

/**
 * logW and logE only fix the level passed to logVerbose.
 */
private inline fun logW(tag: Verbose.LogTag, message: () -> String) =
    logVerbose(tag, Verbose.LogLevel.WARNING, message)

private inline fun logE(tag: Verbose.LogTag, message: () -> String) =
    logVerbose(tag, Verbose.LogLevel.ERROR, message)

// The message is only built when verbose logging is enabled; logging failures are printed, not thrown.
private inline fun logVerbose(tag: Verbose.LogTag, level: Verbose.LogLevel, message: () -> String) {
    if (Verbose.verboseEnabled) {
        try {
            Verbose.logInternal(message(), level, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
