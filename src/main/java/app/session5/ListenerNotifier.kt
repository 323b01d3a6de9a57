/*
 * Wraps one onStateChanged call, with a fixed session id and success flag, as a Runnable.
 */
package app.session5

class ListenerNotifier(
    val listener: BooleanEventListener,
    val localSessionId: String,
    val success: Boolean
) : Runnable {

    override fun run() {
        listener.onStateChanged(localSessionId, success)
    }
}
