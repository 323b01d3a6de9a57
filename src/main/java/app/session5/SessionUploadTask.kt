/*
 * Applies the outcome of one upload attempt to the stored session record when run. On success it
 * clears the retry state, marks the session COMPLETED and passes the re-read record to the
 * uploader. On failure it records the error, raises the retry count, computes a capped linear
 * backoff, marks the session FAILED, and schedules a delayed upload. Scheduling goes through the
 * shared schedulers on RecordingUtils and may switch them from WorkManager to the legacy scheduler
 * or initialise them; an accepted schedule marks the session SCHEDULED.
 */
package app.session5

import com.uxcam.screenaction.log.Verbose
import util.FileUtils
import kotlin.math.max
import kotlin.math.min
import storage.SessionStore as SessionRecordStore

internal class SessionUploadTask(
    private val recordingService: RecordingServiceHolder,
    private val success: Boolean,
    private val sessionId: String,
    private val dataUploaded: Boolean,
    private val videoUploaded: Boolean,
    private val errorMessage: String?
) : Runnable {

    override fun run() {
        if (success) {
            val finalSession = recordingService.store.getSession(sessionId)
            if (finalSession != null) {
                // Both flags can only be set here, never cleared: a locked or finalized session
                // stays that way whatever this attempt uploaded.
                finalSession.locked = finalSession.locked || dataUploaded
                finalSession.finalized = videoUploaded || finalSession.finalized
                finalSession.uploadKey = null
                // Resetting the count means the next failure starts the backoff again at 5000 ms.
                finalSession.retryCount = 0
                finalSession.bytesUploaded = 0
                SessionHelper.setUploadError(sessionId, null)
                recordingService.store.setSessionMetadata(sessionId, UploadStatus.COMPLETED)
            }

            // The session is read again after the metadata write, and the uploader receives
            // whatever the store now holds.
            val sessionToUpload = recordingService.store.getSession(sessionId)
            if (sessionToUpload != null) {
                recordingService.uploader.uploadSession(sessionToUpload)
            }
        } else {
            val sessionToRetry = recordingService.store.getSession(sessionId)
            var nextRetryDelay = 5000L
            if (sessionToRetry != null) {
                sessionToRetry.uploadKey = errorMessage
                SessionHelper.setUploadError(sessionId, errorMessage)
                // Backoff is 5000 ms times the new count, capped at 30000: the first failure gives
                // 5000, the third gives 15000, and the sixth or any later one gives 30000.
                sessionToRetry.retryCount++

                nextRetryDelay = min(
                    30000L,
                    5000L * sessionToRetry.retryCount
                )
                // bytesUploaded receives the wall-clock time in ms when the retry is due, for
                // example now + 10000 after a second failure.
                sessionToRetry.bytesUploaded = System.currentTimeMillis() + nextRetryDelay

                recordingService.store.setSessionMetadata(sessionId, UploadStatus.FAILED)
            }

            val finalSessionToRetry = recordingService.store.getSession(sessionId)
            if (finalSessionToRetry != null) {
                val uploadManager = recordingService.cacheWrapper
                // The delay never drops below 1000 ms, and 5000 is used when the session was not
                // found above.
                val finalDelay = max(1000L, nextRetryDelay)
                scheduleUpload(uploadManager, finalDelay, finalSessionToRetry)
            }
        }
    }

    private fun scheduleUpload(
        uploadManager: StoragePolicyManager,
        delay: Long,
        session: SessionRecord
    ) {
        val sessionId = session.sessionId
        val context = FileUtils.getAppContext()

        if (context != null) {
            // A legacy scheduler, when present, always takes priority over WorkManager.
            val result = if (RecordingUtils.legacyUploadScheduler != null) {
                RecordingUtils.legacyUploadScheduler?.scheduleDelayedUpload(context, sessionId, delay)
            } else if (RecordingUtils.workManagerUploadScheduler != null) {
                val wmResult = RecordingUtils.workManagerUploadScheduler!!.enqueueDelayedUpload(delay, sessionId)
                // Any result other than Accepted turns off WorkManager for the whole process: its
                // scheduler is cleared and a legacy scheduler is installed, so later calls take
                // the first branch.
                if (wmResult !is Accepted) {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[SCHEDULER] WorkManager delayed enqueue failed, switching to legacy: ${(wmResult as? Failure)?.exception?.message ?: "unknown"}",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.DEFAULT
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    RecordingUtils.workManagerAvailable = false
                    RecordingUtils.workManagerUploadScheduler = null
                    RecordingUtils.legacyUploadScheduler = UploadScheduler(context)
                    RecordingUtils.legacyUploadScheduler?.scheduleDelayedUpload(context, sessionId, delay)
                        ?: Failure(IllegalStateException("WorkManager scheduling failed and no legacy delegate available"))
                } else {
                    wmResult
                }
            } else {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SCHEDULER] Not initialized, attempting initialization",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // initScheduler is expected to set one of the two schedulers; if it sets neither,
                // the result is a Failure and nothing is scheduled.
                RecordingUtils.initScheduler(context)
                if (RecordingUtils.legacyUploadScheduler != null) {
                    RecordingUtils.legacyUploadScheduler!!.scheduleDelayedUpload(context, sessionId, delay)
                } else if (RecordingUtils.workManagerUploadScheduler != null) {
                    RecordingUtils.workManagerUploadScheduler!!.enqueueDelayedUpload(delay, sessionId)
                } else {
                    Failure(IllegalStateException("Upload scheduler not properly initialized"))
                }
            }

            // Only an accepted schedule changes the status, so a failed one leaves the FAILED
            // status set in run. The cast throws ClassCastException if the store is of another
            // type.
            if (result is Accepted) {
                (uploadManager.sessionStore as SessionRecordStore).setSessionMetadata(sessionId, UploadStatus.SCHEDULED)
            }
        }

        // This line logs even when there is no app context or the scheduling attempt failed.
        Verbose.debugD(
            { "Scheduled upload retry for sessionId=$sessionId in ${delay}ms, attempt ${session.retryCount}" },
            Verbose.LogTag.SESSION_UPLOAD
        )
    }
}
