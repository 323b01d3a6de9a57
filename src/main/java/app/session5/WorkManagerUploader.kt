/*
 * Schedules session uploads as WorkManager unique work named session_upload_<sessionId> with KEEP,
 * so a session has at most one unfinished request. Immediate and delayed uploads share
 * buildUploadRequest, which adds network, battery, backoff and tag settings. The expedited path
 * builds a bare request with only input data. Each method returns Accepted when enqueueing does
 * not throw and Failure otherwise.
 */
package app.session5

import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.uxcam.screenaction.log.Verbose
import com.uxcam.upload.worker.SessionUploadWorker
import java.util.concurrent.TimeUnit

/**
 * Schedules session uploads through WorkManager.
 */
class WorkManagerUploader(context: Context) {

    /**
     * Resolved once at construction; if getInstance throws, construction fails, and
     * WorkManagerProvider turns that into null.
     */
    private val workManager: WorkManager = WorkManager.getInstance(context)

    fun enqueueUpload(sessionId: String): Analytics {
        return try {
            val workRequest = buildUploadRequest(delayMillis = 0, sessionId)
            // With KEEP, an unfinished request already queued under this name stays and the new
            // one is dropped, yet Accepted is still returned.
            workManager.enqueueUniqueWork(
                "session_upload_$sessionId",
                ExistingWorkPolicy.KEEP,
                workRequest
            )
            Accepted
        } catch (e: Throwable) {
            // Any Throwable is caught; a non-Exception such as an Error is wrapped as the cause of
            // a new Exception, so Failure always receives an Exception.
            val exception = e as? Exception ?: Exception(e)
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "[WRAPPER] Failed to enqueue upload for session $sessionId: ${exception.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            Failure(exception)
        }
    }

    fun enqueueExpeditedUpload(delayMillis: Long, sessionId: String): Analytics {
        return try {
            val routingInputData = Data.Builder()
                .putString("session_id", sessionId)
                .build()

            // Unlike buildUploadRequest, this request sets no network or battery constraints,
            // backoff criteria or tag.
            val requestBuilder = OneTimeWorkRequestBuilder<SessionUploadWorker>()
                .setInputData(routingInputData)

            // Expedited work is only requested on API 31 and above, and only without an initial
            // delay. Past the quota it runs as ordinary work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && delayMillis <= 0L) {
                requestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }

            // A positive delay is applied here instead, so a delayed request is never expedited.
            if (delayMillis > 0L) {
                requestBuilder.setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            }

            // Shares the unique name with the other enqueue methods, so an expedited request
            // cannot replace a pending one for the same session.
            workManager.enqueueUniqueWork(
                "session_upload_$sessionId",
                ExistingWorkPolicy.KEEP,
                requestBuilder.build()
            )
            Accepted
        } catch (e: Throwable) {
            val exception = e as? Exception ?: Exception(e)
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "[WRAPPER] Failed to enqueue expedited upload for session $sessionId: ${exception.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            Failure(exception)
        }
    }

    fun enqueueDelayedUpload(delayMs: Long, sessionId: String): Analytics {
        return try {
            val workRequest = buildUploadRequest(delayMs, sessionId)
            workManager.enqueueUniqueWork(
                "session_upload_$sessionId",
                ExistingWorkPolicy.KEEP,
                workRequest
            )
            Accepted
        } catch (e: Throwable) {
            val exception = e as? Exception ?: Exception(e)
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "[WRAPPER] Failed to enqueue delayed upload for session $sessionId: ${exception.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            Failure(exception)
        }
    }

    companion object {
        /**
         * Reads the upload config from ServiceContainer on each call, so constraints reflect the
         * config at enqueue time.
         */
        fun buildUploadRequest(delayMillis: Long, sessionId: String): OneTimeWorkRequest {
            val builder = OneTimeWorkRequestBuilder<SessionUploadWorker>()

            val config = ServiceContainer.getInstance().uploadConfig
            // Only maxCount == 1 with neither isFinished nor dryRun asks for an unmetered network;
            // for example, isFinished true with maxCount 1 still gives CONNECTED.
            val networkType = when {
                config.isFinished -> NetworkType.CONNECTED
                config.dryRun -> NetworkType.CONNECTED
                config.maxCount == 1 -> NetworkType.UNMETERED
                else -> NetworkType.CONNECTED
            }

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresBatteryNotLow(true)
                .build()

            builder.setConstraints(constraints)
            // Exponential backoff from 10000 ms: retries wait about 10 s, 20 s, 40 s and so on, up
            // to WorkManager's own cap.
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
            val inputData = Data.Builder().apply {
                sessionId.let { putString("session_id", it) }
            }.build()
            builder.setInputData(inputData)
            builder.addTag("session_upload")
            if (delayMillis > 0) {
                builder.setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            }
            return builder.build()
        }
    }
}
