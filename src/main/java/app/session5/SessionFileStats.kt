/*
 * Caches file counts under the directory from getRootUrl(true) and recounts them at most every 30
 * seconds. All counts start at zero, and readers see the last recount.
 */
package app.session5

import util.FileUtils as Closer
import java.io.File

class SessionFileStats(
    helper: SessionHelper
) {
    var dataFileCount: Int
    var logFileCount: Int
    var totalFileCount: Int
    var lastUpdatedMillis: Long

    init {
        dataFileCount = 0
        logFileCount = 0
        totalFileCount = 0
        lastUpdatedMillis = 0L
    }

    fun refresh() {
        val now = System.currentTimeMillis()
        // Recount at most once every 30 seconds
        if (now - lastUpdatedMillis > 30_000L) {
            val dataDir = File(Closer.getRootUrl(true))
            var dataCount = 0
            var nonDataCount = 0
            // walkTopDown also visits the directory itself and nested entries. One name can count
            // toward both tallies.
            val allFiles = dataDir.walkTopDown()
            for (f: File in allFiles) {
                if (f.name.startsWith("data")) dataCount++
                if (Closer.isLogFile(f.name)) nonDataCount++
            }
            this.dataFileCount = dataCount
            this.logFileCount = nonDataCount
            this.totalFileCount = RecordingPaths.listSessionFiles(dataDir, null).size
            lastUpdatedMillis = System.currentTimeMillis()
        }
    }
}
