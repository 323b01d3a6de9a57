/*
 * Waits for the given job to finish, then appends the line and a newline to the writer's file in
 * UTF-8; any exception is printed and not rethrown.
 */
package app.session5

import kotlinx.coroutines.Job

internal class AppendLineToFileJob (
    private val job: Job,
    private val logFile: LogFileWriter,
    private val line: String
) {
    suspend fun run() {
        try {
            job.join()
            logFile.file.appendText(text = "$line\n", charset = Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
