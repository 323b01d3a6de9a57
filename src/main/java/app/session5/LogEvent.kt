package app.session5

/** A log line with fields; log(1) writes it as info, any other level as an error. */
class LogEvent(val level: Int) {
    var message: String = ""
    private val fields = HashMap<String, Any>()

    fun put(key: String, value: String?) {
        fields[key] = value ?: ""
    }

    fun log(level: Int) {
        if (level == 1) RecordingUtils.logInfo(message, fields) else RecordingUtils.logError(message, fields)
    }
}
