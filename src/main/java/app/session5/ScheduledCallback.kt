package app.session5

import android.os.Handler

/**
 * Hands a stop result to [callback] on [handler]'s thread.
 */
class ScheduledCallback(private val handler: Handler, private val callback: BooleanEventListener) : BooleanEventListener {
    override fun onStateChanged(sessionId: String, succeeded: Boolean) {
        handler.post { callback.onStateChanged(sessionId, succeeded) }
    }
}
