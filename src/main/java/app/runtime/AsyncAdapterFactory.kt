package app.runtime

import app.lifecycle.AdapterFactory
import app.lifecycle.ThreadSupplier
import app.media.AdapterConfig
import app.media.CodecAdapter

/** Asynchronous codec adapter factory: starts its callback and queueing threads per adapter. */
class AsyncAdapterFactory(
    private val callbackThread: ThreadSupplier,
    private val queueingThread: ThreadSupplier
) : AdapterFactory {
    @JvmField
    var synchronizeQueueing = false

    override fun createAdapter(configuration: AdapterConfig): CodecAdapter {
        val callback = callbackThread.get()
        callback.start()
        val threads = ArrayList<Thread>()
        threads.add(callback)
        if (!synchronizeQueueing) {
            val queueing = queueingThread.get()
            queueing.start()
            threads.add(queueing)
        }
        return CodecAdapter(configuration, threads)
    }
}
