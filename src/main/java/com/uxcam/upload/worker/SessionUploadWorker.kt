/*
 * Runs as a WorkManager coroutine worker that uploads one session, whose id comes from the work
 * input. A missing or blank id ends in failure, an UploadFailure2 result asks for a retry, and any
 * other result counts as success. If the work is cancelled while uploading, a manifest left
 * IN_PROGRESS is set back to READY, and the cancellation is then rethrown.
 */
package com.uxcam.upload.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.uxcam.screenaction.log.Verbose
import app.session5.SessionHelper
import app.session5.SessionStatus
import app.session5.UploadFailure2
import app.session5.SessionUploader2
import app.session5.UploadStatus
import java.util.concurrent.CancellationException

class SessionUploadWorker(
  context: Context,
  params: WorkerParameters,
) : CoroutineWorker(context, params) {
  companion object {
    const val KEY_SESSION_ID = "session_id"
    private const val TAG = "SessionUploadWorker"
  }

  /**
   * Built once per worker instance from applicationContext, which is already available because the
   * constructor passes context to CoroutineWorker.
   */
  private val executor = SessionUploader2(applicationContext)

  override suspend fun doWork(): Result {
    val sessionId = inputData.getString(KEY_SESSION_ID)
    // Result.failure is final and is not retried, so a request without an id ends here.
    if (sessionId.isNullOrBlank()) {
      logWarning("[WORKER] Missing session_id input")
      return Result.failure()
    }
    logDebug("")
    // A failed upload is retried by WorkManager with the request's backoff. Any exception other
    // than cancellation leaves the manifest status untouched.
    return try {
      if (executor.uploadSessionAsync(sessionId) is UploadFailure2) Result.retry() else Result.success()
    } catch (e: CancellationException) {
      // Work was cancelled.
      // Reset IN_PROGRESS to READY so the session can be retried.
      val manifest = SessionHelper.readManifest(SessionHelper.getManifestFile(sessionId))
      // A missing manifest, or any status other than IN_PROGRESS, is left unchanged.
      if (manifest != null && manifest.status == "IN_PROGRESS") {
        logWarning("[EXECUTOR] Upload interrupted for session $sessionId - marking READY for retry")
        SessionHelper.setUploadStatus(sessionId, UploadStatus.READY)
      }
      // Rethrowing keeps the cancellation moving up through the coroutine, so the worker is not
      // reported as finished normally.
      throw e
    }
  }
}

/**
 * Logs at DEBUG only when both verbose and debug flags are set, and drops any exception the logger
 * throws.
 */
private fun logDebug(message: String) {
  if (Verbose.verboseEnabled && Verbose.debugEnabled) {
    try {
      Verbose.logInternal(message, Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}

private fun logWarning(message: String) {
  if (Verbose.verboseEnabled && Verbose.debugEnabled) {
    try {
      Verbose.logInternal(message, Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
