/*
 * Builds a WorkManagerUploader on the holder's context only when the WorkManager classes load and
 * RecordingUtils reports WorkManager usable. Otherwise, or if construction throws, it returns
 * null.
 */
package app.session5

import com.uxcam.screenaction.log.Verbose

/**
 * Creates the WorkManager based uploader when WorkManager is available.
 */
class WorkManagerProvider(private val holder: UploadScheduler) : () -> WorkManagerUploader? {
    override fun invoke(): WorkManagerUploader? {
        // Check if WorkManager is available in the classpath
        try {
            // Both ClassNotFoundException and NoClassDefFoundError are caught, so a missing or
            // partly linked WorkManager library yields null instead of a crash.
            Class.forName("androidx.work.WorkManager")
            Class.forName("androidx.work.CoroutineWorker")
            Class.forName("androidx.work.ListenableWorker")
        } catch (e: ClassNotFoundException) {
            return null
        } catch (e: NoClassDefFoundError) {
            return null
        }

        return if (RecordingUtils.checkWorkManagerAvailable(holder.context)) {
            try {
                WorkManagerUploader(holder.context)
            } catch (e: Exception) {
                // Only log the creation failure, don't crash
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "[DELEGATE] Failed to create WorkManagerWrapper: ${e.message}",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.SESSION_UPLOAD
                        )
                    } catch (logError: Exception) {
                        logError.printStackTrace()
                    }
                }
                // The construction failure is logged only with both verbose and debug on, and a
                // failing log call is printed, never rethrown.
                null
            }
        } else {
            null
        }
    }
}
