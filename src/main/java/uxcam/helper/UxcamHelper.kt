package uxcam.helper

import app.session5.LogSeverity
import com.uxcam.screenaction.log.Verbose

/** The SDK's logger: passes each entry with its data to the internal log at its severity. */
class UxcamHelper(private val kind: Int) {
    fun sendLog(severity: LogSeverity, message: String, data: HashMap<String, Any>) {
        val level = when (severity) {
            LogSeverity.INFO -> Verbose.LogLevel.INFO
            LogSeverity.ERROR -> Verbose.LogLevel.ERROR
            LogSeverity.DEBUG -> Verbose.LogLevel.DEBUG
            LogSeverity.WARNING -> Verbose.LogLevel.WARNING
        }
        Verbose.logInternal(if (data.isEmpty()) message else "$message $data", level, Verbose.LogTag.DEFAULT)
    }
}
