/*
 * Re-verifies a stored session with the backend. When the device is online, the
 * SessionInfoProvider turns the record's metadata into a reverify-start request. That request is
 * sent through verifyRequest on the IO dispatcher, and the result is mapped to the new backend id
 * or to null. Each log line is written only when verbose and debug logging are both on, and a
 * failure inside logging is printed rather than thrown.
 */
package app.session5

import android.content.Context
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.NetworkChecks

internal class SessionVerifier(
    private val context: Context,
    private val requestBuilder: VerificationManager,
    private val verificationClient: SessionInfoProvider
) {
    /**
     * Returns the new backend session id, or null when offline, on a failure result, or on any
     * exception other than cancellation.
     */
    suspend fun verifySession(token: String, record: SessionRecord): String? {
        return try {
            // Skip verification while offline
            if (!NetworkChecks.isOnline(context)) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("Network not available for session ${record.sessionId}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                    } catch (logError: Exception) {
                        logError.printStackTrace()
                    }
                }
                // This return leaves verifySession itself, so no request is built.
                return null
            }

            val sessionEntity = record.metadata

            val request = verificationClient.buildReverifyStart(SessionInfo(sessionEntity))
            // The request call runs on Dispatchers.IO; the caller resumes in its own context once
            // it returns.
            val result = withContext(Dispatchers.IO) {
                verifyRequest(request, requestBuilder, token)
            }

            when (result) {
                is SettingsSuccess -> {
                    // The new id comes from the returned verified settings, not from the record,
                    // whose own id is used only for logging.
                    val newBackendId = result.verifiedSettings.sessionId
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal("Re-verification succeeded for session ${record.sessionId}, backend ID: $newBackendId", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                        } catch (logError: Exception) {
                            logError.printStackTrace()
                        }
                    }
                    newBackendId
                }
                is FailureResult2 -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal("Re-verification failed for session ${record.sessionId}: ${result.message}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                        } catch (logError: Exception) {
                            logError.printStackTrace()
                        }
                    }
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, such as an exception from building or sending the request, is
            // logged with its string form and reduced to null.
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("$e: Verification request failed for session ${record.sessionId}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            null
        }
    }
}
