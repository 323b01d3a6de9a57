package app.session5

import com.uxcam.screenaction.log.Verbose

/** Runs one manager step off the caller; a failure is only logged, under the step's label. */
internal class ManagerEventJob(private val job: CancelVerificationJob, private val label: String) {
    suspend fun run() {
        try {
            job.run()
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Failed to $label: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }
}
