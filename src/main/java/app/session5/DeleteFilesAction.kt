/*
 * Waits for an optional job to finish, then removes each listed file by store disposal or by
 * direct deletion.
 */
package app.session5

import kotlinx.coroutines.Job
import java.io.File

class DeleteFilesAction(
    private val job: Job?,
    private val cleaner: SessionFileManager,
    private val files: List<File>
) {
    suspend fun run() {
        try {
            job?.join()
        } catch (e: Exception) {
            // Cleanup proceeds even if waiting for the job fails
        }

        val useStore = cleaner.s3ConfigResolver.isSessionFeatureEnabled
        // Feature enabled: files go through store.dispose, not File.delete.
        if (useStore) {
            files.forEach { cleaner.store.dispose(it) }
        } else {
            files.forEach { it.delete() }
        }
    }
}
