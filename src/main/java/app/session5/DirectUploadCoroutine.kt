/*
 * Starts a session upload from any Context by building a SessionUploader2 on it and calling
 * uploadSessionAsync.
 */
package app.session5

import android.content.Context
import com.uxcam.screenaction.log.Verbose

/**
 * Runs the upload of the given session directly in a coroutine.
 */
suspend fun Context.directUploadCoroutine(sessionId: String) {
    // The debug line is logged only when both flags are on, and a failing log call is printed
    // rather than stopping the upload.
    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
        try {
            Verbose.Companion.logInternal(
                "[TIER-2-DirectCoroutine] Executing direct upload for session $sessionId",
                Verbose.LogLevel.DEBUG,
                Verbose.LogTag.SESSION_UPLOAD
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    val uploader = SessionUploader2(this)
    uploader.uploadSessionAsync(sessionId)
}
