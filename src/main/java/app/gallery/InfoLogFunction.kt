/*
 * Adapts Logger.info to a one-argument callback: invoke passes the message to log, which calls
 * Logger.info, then returns NoResult.INSTANCE.
 */
package app.gallery

import app.core.NoResult
import functions.OneArgCallback
import app.logging.Logger

class InfoLogFunction(receiver: Any?) : kotlin.jvm.internal.h_2(1, receiver, Logger::class.java, "info", "info(Ljava/lang/Object;)V", 0), OneArgCallback {

    override fun invoke(message: Any?): Any? {
        log(message)
        return NoResult.INSTANCE
    }

    fun log(message: Any?) {
        Logger.info(message)
    }
}
