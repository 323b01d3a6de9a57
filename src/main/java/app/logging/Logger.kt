package app.logging

import com.uxcam.screenaction.log.Verbose

/** Logs any value as text, at info or error level, through the internal log. */
object Logger {
    @JvmStatic
    fun info(message: Any?) = Verbose.logInternal(message.toString(), Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT)

    @JvmStatic
    fun error(message: Any?) = Verbose.logInternal(message.toString(), Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
}
