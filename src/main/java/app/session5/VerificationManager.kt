package app.session5

import android.content.Context
import app.runtime.AppServices
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Handles server verification responses and settings.
 *
 * This manager:
 * - Parses verification responses (success/failure)
 * - Caches verification payloads for fallback
 * - Manages re-verification flow
 */
internal class VerificationManager(
    internal val context: Context,
    internal val networkClient: ConfigHolder,
    internal val primaryStore: SessionHelper,
    internal val fallbackStore: SessionHelper = SessionHelper(0),
    internal val uploader: AppServices = AppServices(context, primaryStore.getAppComponents(), networkClient),
    internal val verificationCache: PendingPayloads =  PendingPayloads(context),
    private val contextBuilder: SessionInfoProvider
) {

    private val lazyVerifier by lazy(SnapshotSupplier(this))

    /**
     * Re-verify a session with the server.
     *
     * Builds a VerificationContext for the session, runs the request on the IO dispatcher
     * and logs the outcome.
     */
    /**
     * Verifies the app key for a new session start.
     */
    fun verify(verificationContext: VerificationContext, appKey: String): RecorderBase =
        verifyRequest(verificationContext, this, appKey)

    suspend fun reverifyTokens(sessionId: String, appKey: String): RecorderBase {
        val sessionInfo = SessionInfo(sessionId)
        if (Verbose.verboseEnabled) {
            // A logging failure is only printed and never aborts re-verification.
            try {
                Verbose.logInternal(
                    "[ENSURE_TOKENS_REVERIFY] SessionId=$sessionId AppKey=${appKey.take(8)} ForceRefresh=true IsOfflineSession=${sessionInfo.needsReverify()}",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.VERIFY
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val logctx: VerificationContext = this.contextBuilder.buildReverifyStart(sessionInfo)

        // Suspends the caller while the request runs on the IO dispatcher.
        val outcome = withContext(Dispatchers.IO) { verifyRequest(logctx, this@VerificationManager, appKey) }

        // Only success and failure outcomes are logged; any other outcome is returned unlogged.
        if (outcome is SettingsSuccess) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[ENSURE_TOKENS_REVERIFY_SUCCESS] SessionId=$sessionId HasTokens=${outcome.uploadTokens != null}",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.VERIFY
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (outcome is FailureResult2) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[ENSURE_TOKENS_REVERIFY_FAILED] SessionId=$sessionId Reason=${outcome.reason} Message=${outcome.message} Retryable=${outcome.retryable}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.VERIFY
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // This second failure log needs both verbose and debug enabled.
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[ENSURE_TOKENS_REVERIFY_FAILED] Re-verification failed for sessionId=$sessionId: ${outcome.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return outcome
    }

    /**
     * Extract error message from verification response.
     */
    internal fun extractErrorMessage(json: JSONObject): String {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
               Verbose.logInternal(
                    "[VERIFY_RESPONSE_ERROR] Received response status=false from verification endpoint",
                   Verbose.LogLevel.ERROR,
                   Verbose.LogTag.DEFAULT
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The default message is used when there is no error object or it lacks a message.
        return json.optJSONObject("error")?.optString("message", "Verification failed with unknown error")
            ?: "Verification failed with unknown error"
    }

    /**
     * Parse settings from SUCCESS response.
     */
    internal fun parseSettings(
        json: JSONObject,
        verificationContext: VerificationContext
    ): OfflineSession {
        val data = json.optJSONObject("data")
        val settings = data?.optJSONObject("settings")
        // optInt gives 0 for a missing key, so this is null only when data or settings is absent.
        val maxOfflineVideos: Int? = settings?.optInt("maxOfflineVideos")

        val verifyLimitsJson = json.optJSONObject("verifyLimits")
        val verifyLimits = if (verifyLimitsJson != null) {
            // Zero or negative limits are treated as not set.
            val maxPendingSessions = verifyLimitsJson.optInt("maxPendingSessions").takeIf { it > 0 }
            val maxOfflineVideosFromVerifyLimits= verifyLimitsJson.optInt("maxOfflineVideos").takeIf { it > 0 }
            VerifyLimits(
                maxPendingSessions = maxPendingSessions,
                maxOfflineVideos = maxOfflineVideosFromVerifyLimits ?: maxOfflineVideos
            )
        } else {
            VerifyLimits(maxOfflineVideos = maxOfflineVideos)
        }

        return OfflineSession(
            verificationTimestamp = System.currentTimeMillis(),
            verifyLimits = verifyLimits,
            isEphemeralVerification = verificationContext.sessionInfo?.needsReverify() == true,
        )
    }

    /**
     * Parse upload token expiry from API response.
     * Computes X-Amz-Date + X-Amz-Expires, minus a 15min buffer when the expiry exceeds it.
     */
    internal fun parseUploadExpiry(json: JSONObject): UploadTokens? {
        val data = json.optJSONObject("data")

        val s3Data = data?.optJSONObject("s3")
            ?.optJSONObject("data")
            ?.optJSONObject("body")

        // No upload tokens unless the s3 body is present.
        if (s3Data == null) {
            return null
        }

        val amzDate = s3Data.optString("X-Amz-Date")
        // Expiry defaults to 3600 seconds when the field is missing.
        val amzExpiresRaw = s3Data.optLong("X-Amz-Expires", 3600)

        // Apply 15min buffer: subtract 900 seconds from API response
        val expiresInSeconds = if (amzExpiresRaw > 900) {
            amzExpiresRaw - 900
        } else {
            amzExpiresRaw
        }

        // Parse X-Amz-Date (UTC) to a timestamp, falling back to the current time
        val issuedAt = try {
            // Pattern for the compact UTC timestamp used by X-Amz-Date. A new formatter per call,
            // because SimpleDateFormat is not thread-safe.
            val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            // A missing or unparsable date makes the expiry count from now.
            sdf.parse(amzDate)?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }

        // Example: expires 3600 gives issuedAt + 2,700,000 ms.
        val uploadExpiresAt = issuedAt + (expiresInSeconds * 1000)
        // optString yields an empty string when the key is missing. The value is null only when
        // data is absent.
        val cancelledSessionUrl = data?.optString("cancelledSessionUrl")

        return UploadTokens(
            expiresAt = uploadExpiresAt,
            cancelUrl = cancelledSessionUrl,
        )
    }

    /**
     * Load cached VerifiedSettings for application-level fallback.
     *
     * This method:
     * 1. Looks up cache by app key
     * 2. Extracts VerifiedSettings from cached payload
     * 3. Clears the session id of the cached settings
     * 4. Returns the settings wrapped in a SettingsSuccess
     *
     * @param appKey The application key to look up cached settings
     * @return SettingsSuccess built from the cache if available, null otherwise
     */
    internal fun loadCachedVerification(
        appKey: String,
    ): SettingsSuccess? {

        // This key must match the one written in cacheVerification. App keys with equal hash codes
        // share an entry.
        val tempPayload = verificationCache.storage.getString("verification_cache_app_${appKey.hashCode()}").let {
            if (it == null) null else PendingPayloads.parsePayload(it)
        }
        if (tempPayload == null) {
            if (Verbose.verboseEnabled) {
                try {
                   Verbose.logInternal(
                        "[CACHE_FALLBACK_MISS] AppKey=${appKey.take(8)} NoCache=true",
                       Verbose.LogLevel.WARNING,
                       Verbose.LogTag.VERIFY
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }

        // Parse the cached payload as VerificationSuccess
        return runCatching {
            val payload = tempPayload.payload
            // This return leaves the whole function with null, skipping the failure logging in
            // onFailure.
            val verified = parseVerification(null, payload) ?: return null

            // Limits follow the same rules as parseSettings, read from the cached payload.
            val settings = payload.optJSONObject("data")?.optJSONObject("settings")
            val maxOfflineVideos: Int? = settings?.optInt("maxOfflineVideos")

            val verifyLimitsJson = payload.optJSONObject("verifyLimits")
            val verifyLimits = if (verifyLimitsJson != null) {
                val maxPendingSessions = verifyLimitsJson.optInt("maxPendingSessions").takeIf { it > 0 }
                val maxOfflineVideosFromVerifyLimits= verifyLimitsJson.optInt("maxOfflineVideos").takeIf { it > 0 }
                VerifyLimits(
                    maxPendingSessions = maxPendingSessions,
                    maxOfflineVideos = maxOfflineVideosFromVerifyLimits ?: maxOfflineVideos
                )
            } else {
                VerifyLimits(maxOfflineVideos = maxOfflineVideos)
            }

            // Cached fallback settings are always marked ephemeral.
            val offlineSession = OfflineSession(
                isEphemeralVerification = true,
                verifyLimits = verifyLimits
            )

            // Cached settings are not tied to a specific session, so the session id is cleared.
            val verifiedSettings = verified.copy(
                sessionId = null,
            )

            if (Verbose.verboseEnabled) {
                try {
                    val cacheAge = System.currentTimeMillis() - tempPayload.createdAt
                   Verbose.logInternal(
                        "[CACHE_FALLBACK_SUCCESS] AppKey=${appKey.take(8)} RecordingEnabled=${verifiedSettings.recordingEnabled} UploadEnabled=${verifiedSettings.uploadEnabled} MaxOfflineVideos=${offlineSession.verifyLimits.maxOfflineVideos} SessionIdCleared=${verifiedSettings.sessionId == null} CacheAge=${cacheAge}ms",
                       Verbose.LogLevel.INFO,
                       Verbose.LogTag.VERIFY
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Wrap in SettingsSuccess
            return@runCatching SettingsSuccess(
                verifiedSettings = verifiedSettings,
                uploadTokens = null, // Cached settings carry no upload tokens
                metadata = offlineSession,
                rawResponse = null
            )

        }.onFailure { e ->
            if (Verbose.verboseEnabled) {
                try {
                   Verbose.logInternal(
                        "[CACHE_FALLBACK_ERROR] AppKey=${appKey.take(8)} Error=${e.javaClass.simpleName} Message=${e.message}",
                       Verbose.LogLevel.ERROR,
                       Verbose.LogTag.VERIFY
                    )
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                if (Verbose.debugEnabled) {
                    try {
                       Verbose.logInternal("[CACHE_FALLBACK_ERROR] Failed to extract cached settings: ${e.message}",
                           Verbose.LogLevel.ERROR,
                           Verbose.LogTag.DEFAULT
                        )
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }.getOrNull()
    }

    internal fun parseVerification(
        sessionId: String?,
        json: JSONObject
    ): VerifiedSettings? {
        // A response without a data object yields no settings.
        val data = json.optJSONObject("data") ?: return null

        // Extract some settings (with fallback to defaults)
        // API may have nested settings object, or fields directly in data
        val settings = data.optJSONObject("settings") ?: data
        // Only videoQuality comes from the nested settings. The flags and logLevel are always read
        // from data. Defaults are recording and upload enabled, quality 3 and log level 4.
        return VerifiedSettings(
            sessionId = sessionId,
            recordingEnabled = data.optBoolean("recordingEnabled", true),
            uploadEnabled = data.optBoolean("uploadEnabled", true),
            videoQuality = settings.optInt("videoQuality", 3),
            logLevel = data.optInt("logLevel", 4),
            rawSettings = json,
        )
    }

    /**
     * Cache the raw verification response for app-level fallback.
     *
     * Stores the payload under the app key, and under the session id when it is known.
     *
     * @param appKey The application key
     * @param sessionId The session id, skipped when empty or "unknown-session"
     * @param settings The success result whose raw response is cached
     */
    internal fun cacheVerification(appKey: String, sessionId: String, settings: SettingsSuccess) {
        // Nothing is cached without a raw response to store.
        if (settings.rawResponse == null) {
            return
        }
        // Both entries share one creation time, so their cache ages match.
        val createdAt = System.currentTimeMillis()
        val storage = verificationCache.storage
        // The app entry is always written and replaces the earlier one for the same key.
        storage.putString(
            key = "verification_cache_app_${appKey.hashCode()}",
            value = JSONObject().apply {
                put("payload", settings.rawResponse)
                put("created_at", createdAt)
            }.toString()
        )
        // Empty and placeholder session ids get no session entry.
        if (sessionId.isEmpty()) {
            return
        }
        if (sessionId == "unknown-session") {
            return
        }
        storage.putString(
            key = "verification_cache_session_${sessionId.hashCode()}",
            value = JSONObject().apply {
                put( "payload", settings.rawResponse)
                put("created_at", createdAt)
            }.toString()
        )
    }
}
