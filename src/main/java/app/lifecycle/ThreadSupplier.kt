package app.lifecycle

import android.os.HandlerThread
import app.tasks.Codec

/** Makes the callback (kind 0) or queueing (kind 1) thread of an asynchronous codec adapter. */
class ThreadSupplier(private val trackType: Int, private val kind: Int) {
    fun get(): HandlerThread = HandlerThread(
        (if (kind == 0) "ExoPlayer:MediaCodecAsyncAdapter:" else "ExoPlayer:MediaCodecQueueingThread:") +
            Codec.trackTypeName(trackType)
    )
}
