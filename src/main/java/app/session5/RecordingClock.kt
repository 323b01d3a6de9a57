package app.session5

import java.util.concurrent.atomic.AtomicLong

/** The clock of the recording in progress: the time of its latest frame, in ns from its start. */
class RecordingClock {
    val frameTimeNs = AtomicLong(0L)

    companion object {
        @JvmStatic
        @Volatile
        var current: RecordingClock? = null
    }
}
