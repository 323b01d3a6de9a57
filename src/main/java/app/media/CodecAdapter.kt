package app.media

/**
 * A created codec adapter (AppServices.createAdapter; imported there as app.lifecycle.Closer, a name
 * the shrinker also gave to other things). [threads] are the callback and queueing threads it runs.
 */
open class CodecAdapter(@JvmField val configuration: AdapterConfig, @JvmField val threads: List<Thread>) {
    open fun release() {
        for (thread in threads) {
            if (thread is android.os.HandlerThread) thread.quitSafely()
        }
    }
}
