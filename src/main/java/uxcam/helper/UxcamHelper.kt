package uxcam.helper

import app.session5.LogSeverity
import com.uxcam.screenaction.log.Verbose

/** The SDK's logger (passes each entry with its data to the internal log at its severity); kind 28 is the session record store. */
class UxcamHelper(private val kind: Int) : storage.SessionStore() {
    /** Kind 26 (the session-epoch anchor): the nanoTime of the latest recording start's anchor. */
    val secondary = java.util.concurrent.atomic.AtomicReference<Any?>()

    fun sendLog(severity: LogSeverity, message: String, data: HashMap<String, Any>) {
        val level = when (severity) {
            LogSeverity.INFO -> Verbose.LogLevel.INFO
            LogSeverity.ERROR -> Verbose.LogLevel.ERROR
            LogSeverity.DEBUG -> Verbose.LogLevel.DEBUG
            LogSeverity.WARNING -> Verbose.LogLevel.WARNING
        }
        Verbose.logInternal(if (data.isEmpty()) message else "$message $data", level, Verbose.LogTag.DEFAULT)
    }

    companion object {
        /** A record just changed on disk picks up its backend id from the folder. */
        fun markUpdated(record: app.session5.SessionRecord) = storage.SessionStore.loadSessionIdFromFile(record)
    }
}
