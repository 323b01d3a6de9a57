package app.session5

import helper.SdkHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException

/** Appends log lines to a session's [file], one write after the other on its own [scope]. */
class LogFileWriter(val file: File, val config: SdkHelper) {
    val lock = Any()
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    var closed = false
    /** The last queued write; each new one waits for it. */
    var writeJob: Job = Job().apply { complete() }
    var pendingWrite: Job? = null

    /** Queues [entry] as one line after the previous write; the entry already names its [severity]. */
    fun appendLog(entry: String, severity: LogSeverity) {
        synchronized(lock) {
            if (closed) return
            val previous = writeJob
            writeJob = scope.launch {
                previous.join()
                try {
                    file.appendText(entry + "\n")
                } catch (e: IOException) {
                    // The line is dropped; later writes still run.
                }
            }
        }
    }
}
