/*
 * Schedules session uploads in two tiers. WorkManager is tried first, and if it does not return
 * Accepted, the upload runs as a direct coroutine on the IO dispatcher with no delivery guarantee.
 * The delayed variant defers the direct path through a main-looper Handler. Outcomes come back as
 * Analytics values, and caught exceptions become Failure instead of being thrown.
 */
package app.session5

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UploadScheduler(val context: Context) {

    /**
     * Delayed direct uploads are posted here, so their runnable runs on the main thread and only
     * launches the coroutine.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * WorkManagerProvider builds this on first access. A null value means WorkManager is
     * unavailable, and scheduleWork then fails without enqueuing.
     */
    private val workManager: WorkManagerUploader? by lazy(WorkManagerProvider(this))

    /**
     * Writes only when both the verbose and debug flags are on, and swallows logging errors so
     * logging cannot break scheduling.
     */
    private fun logUpload(message: String, level: Verbose.LogLevel) {
        val tag = Verbose.LogTag.SESSION_UPLOAD
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(message, level, tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The uploader's own result passes through unchanged. Only a missing manager or a thrown
     * exception becomes Failure here.
     */
    fun scheduleWork(
        delayMillis: Long,
        sessionId: String
    ): Analytics {
        val manager = workManager
            ?: return Failure(IllegalStateException("WorkManager not available"))
        return try {
            manager.enqueueDelayedUpload(delayMillis, sessionId)
        } catch (e: Exception) {
            logUpload(
                "[TIER-1-WorkManager] WorkManager scheduling failed: ${e.message}",
                Verbose.LogLevel.WARNING
            )
            Failure(e)
        }
    }

    fun scheduleSessionUpload(context: Context, sessionId: String): Analytics {
        logUpload(
            "[TIER-1-WorkManager] Attempting to schedule session upload for: $sessionId",
            Verbose.LogLevel.DEBUG
        )

        val result = scheduleWork(0, sessionId)

        // Any result other than Accepted, whether a Failure or not, falls through to the direct
        // tier.
        if (result is Accepted) {
            logUpload(
                "[TIER-1-WorkManager] Successfully scheduled for session $sessionId",
                Verbose.LogLevel.DEBUG
            )
            return result
        } else {
            logUpload(
                "[TIER-1-WorkManager] Failed for session $sessionId: ${(result as? Failure)?.exception?.message ?: "Unknown"}",
                Verbose.LogLevel.WARNING
            )
        }

        logUpload(
            "[TIER-2-DirectCoroutine] Using direct execution for session $sessionId (NO GUARANTEES)",
            Verbose.LogLevel.WARNING
        )

        // Accepted here only means the coroutine was launched, not that the upload finished.
        return runDirectUpload(context, sessionId)
    }

    fun scheduleDelayedUpload(context: Context, sessionId: String, delayMillis: Long): Analytics {
        logUpload(
            "[TIER-1-WorkManager] Attempting delayed upload (delay=${delayMillis}ms) for session: $sessionId",
            Verbose.LogLevel.DEBUG
        )

        val result = scheduleWork(delayMillis, sessionId)

        if (result is Accepted) {
            logUpload(
                "[TIER-1-WorkManager] Successfully scheduled delayed upload (delay=${delayMillis}ms) for session $sessionId",
                Verbose.LogLevel.DEBUG
            )
            return result
        } else {
            logUpload(
                "[TIER-1-WorkManager] Failed for delayed session $sessionId: ${(result as? Failure)?.exception?.message ?: "Unknown"}",
                Verbose.LogLevel.WARNING
            )
        }

        logUpload(
            "[TIER-2-DirectCoroutine] Using delayed direct execution for session $sessionId (NO GUARANTEES)",
            Verbose.LogLevel.WARNING
        )

        return try {
            // Example: with delayMillis 5000 and WorkManager failing, this returns Accepted at
            // once. About 5 s later the main thread launches the upload, and the result of that
            // call is discarded.
            handler.postDelayed({
                runDirectUpload(context, sessionId)
            }, delayMillis)
            logUpload(
                "[TIER-2-DirectCoroutine] Scheduled delayed direct execution for session $sessionId (delay=${delayMillis}ms, NO GUARANTEES)",
                Verbose.LogLevel.WARNING
            )
            Accepted
        } catch (e: Exception) {
            logUpload(
                "[TIER-2-DirectCoroutine] Failed to schedule delayed direct execution for session $sessionId",
                Verbose.LogLevel.ERROR
            )
            Failure(e)
        }
    }

    fun runDirectUpload(context: Context, sessionId: String): Analytics {
        return try {
            // Errors thrown inside the launched coroutine do not reach this catch, which covers
            // only starting it.
            scope.launch {
                context.directUploadCoroutine(sessionId)
            }
            logUpload(
                "[TIER-2-DirectCoroutine] Scheduled direct execution for session $sessionId (NO GUARANTEES)",
                Verbose.LogLevel.WARNING
            )
            Accepted
        } catch (e: Exception) {
            logUpload(
                "[TIER-2-DirectCoroutine] Failed to schedule direct execution for session $sessionId",
                Verbose.LogLevel.ERROR
            )
            Failure(e)
        }
    }
}
