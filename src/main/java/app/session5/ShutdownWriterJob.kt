/*
 * Waits for a job, then cancels the writer's coroutine scope in finally, so the cancel happens
 * even if joining throws.
 */
package app.session5

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

internal class ShutdownWriterJob (
    private val job: Job,
    private val writer: LogFileWriter
) {
    suspend fun run() {
        try {
            job.join()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            writer.scope.cancel()
        }
    }
}
