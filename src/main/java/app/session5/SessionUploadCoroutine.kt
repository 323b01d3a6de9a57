/*
 * Uploads one session through SessionUploader2 and turns the result into follow-up work on the
 * RecordingServiceHolder executor. Success and failure both queue a SessionUploadTask carrying the
 * success flag, the data and video upload results and, on failure, the error message.
 * NoTokensAvailable queues a DispatchTask with code 29 and the session id instead. NotReady and
 * InvalidSessionId are only logged, so no task is queued for them.
 */
package app.session5

import com.uxcam.screenaction.log.Verbose
import com.uxcam.service.UploadService
import app.tasks.DispatchTask

/**
 * SessionUploadCoroutine - uploads one session with [SessionUploader2] and hands the
 * outcome to the [RecordingServiceHolder] executor.
 */
internal class SessionUploadCoroutine(
    private val service: UploadService,
    private val sessionId: String
) {
    suspend fun run() {
        val ctx = service.applicationContext
        val uploader = SessionUploader2(ctx)
        // uploadSession suspends until the upload ends, so the tasks below are queued only after
        // the outcome is known.
        val result = uploader.uploadSession(sessionId)
        // The holder is fetched once before the when, including for the log-only branches that
        // never use it.
        val holder = RecordingServiceHolder.getInstance()
        when (result) {
            is UploadSuccess -> {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "[SERVICE] Session upload successful for $sessionId",
                            Verbose.LogLevel.DEBUG,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // errorMessage is null on success; the consuming task tells the outcomes apart by
                // the Boolean, true here.
                holder.executor.execute(
                    SessionUploadTask(
                        holder,
                        true,
                        sessionId,
                        result.dataUploaded,
                        result.videoUploaded,
                        null
                    )
                )
            }
            is UploadFailure2 -> {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "[SERVICE] Session upload failed for $sessionId: ${result.errorMessage}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Failure carries the same dataUploaded and videoUploaded fields as success, plus
                // the error text, with the flag false.
                holder.executor.execute(
                    SessionUploadTask(
                        holder,
                        false,
                        sessionId,
                        result.dataUploaded,
                        result.videoUploaded,
                        result.errorMessage
                    )
                )
            }
            is NoTokensAvailable -> {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "[SERVICE] No tokens available for session $sessionId - terminal failure: Backend verification succeeded but did not provide upload tokens (session may be too old or rejected by policy)", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // This outcome gets no SessionUploadTask; only the dispatch with 29 and the id
                // reaches the executor.
                holder.executor.execute(
                    DispatchTask(holder, 29, sessionId)
                )
            }

            is NotReady -> {
                // Nothing is queued for a not-ready session; the reason appears only in the debug
                // log.
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal("[SERVICE] Session $sessionId not ready: ${result.reason}", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            is InvalidSessionId -> {
                // Blank ids are also stopped earlier by session_upload's isNullOrBlank check; this
                // branch only logs.
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "[SERVICE] Invalid input for session $sessionId: Session ID is blank", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
