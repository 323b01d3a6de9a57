package com.uxcam.screenaction.log

/** Text of one log line, built only when Verbose writes it. */
fun interface LogMessage {
    fun build(): String
}
