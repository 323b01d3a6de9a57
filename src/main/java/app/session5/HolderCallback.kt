package app.session5

/** The holder's callback, chosen by kind: kind 8 (a session was queued) flushes the ready sessions. */
class HolderCallback(private val owner: RecordingServiceHolder, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            8 -> owner.flushPending()
        }
    }
}
