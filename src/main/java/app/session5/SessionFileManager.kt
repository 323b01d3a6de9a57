/*
 * Owns the per-session debug log writer. startSession deletes leftover files for the session in
 * the background, creates the session folder and installs a new LogFileWriter. endSession closes
 * that writer asynchronously and keeps the close job, which the next startSession hands to its
 * delete action. endSession acts only for the id the last startSession recorded.
 */
package app.session5

import helper.SdkHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging.FileLogTarget
import java.io.File

class SessionFileManager(
    private val sessionEnder: SdkHelper,
    val store: SessionFileProcessor,
    val s3ConfigResolver: SessionFileStore
) {

    internal var activeWriter: LogFileWriter? = null
    private var currentSessionId: String? = null
    private var pendingJob: Job? = null
    /**
     * SupervisorJob keeps one failed background delete from cancelling the scope's other work.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun startSession(sessionContext: SessionContext) {
        val sessionId = sessionContext.localSessionId
        val parentDir = sessionContext.sessionFolder.parentFile
        val staleFiles = if (parentDir != null) {
            RecordingPaths.listSessionFiles(parentDir, sessionId)
        } else {
            emptyList()
        }

        // The previous close job is taken and cleared so it is handed on at most once; with no
        // stale files it is simply dropped.
        val prevJob = pendingJob
        pendingJob = null

        if (staleFiles.isNotEmpty()) {
            scope.launch {
                DeleteFilesAction(prevJob, this@SessionFileManager, staleFiles).run()
            }
        }

        currentSessionId = sessionId

        val sessionDir = sessionContext.sessionFolder
        if (!sessionDir.exists()) {
            sessionDir.mkdirs()
        }

        val logFile = File(sessionDir, "UXCamDebugLog.log")

        val newLogConfig = SdkHelper(
            sessionEnder.primary,
            FileLogTarget(logFile),
            sessionEnder.secondary
        )

        activeWriter = LogFileWriter(
            file = logFile,
            config = newLogConfig
        )
    }

    fun endSession(sessionId: String) {
        // Ignores ids that are not the current session, including a repeated end for the same id.
        if (currentSessionId != sessionId) return

        var job: Job? = null
        activeWriter?.let { writer ->
            val writeJob = synchronized(writer.lock) {
                // A writer that is already closed is not shut down again; its pendingWrite becomes
                // the job to track.
                if (writer.closed) {
                    job = writer.pendingWrite
                    return@let
                }
                writer.closed = true
                writer.writeJob
            }

            job = writer.scope.launch {
                ShutdownWriterJob(writeJob, writer).run()
            }
        }
        pendingJob = job

        activeWriter = null
        currentSessionId = null
    }
}
