package recording

import java.io.File
import java.util.concurrent.CountDownLatch

/** Outcome of one encoding, set before [latch] is counted down. */
class EncodingWaiter {
    @Volatile var done = false
    @Volatile var success = false
    @Volatile var result: File? = null
    var latch: CountDownLatch? = null
}
