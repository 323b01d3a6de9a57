package app.session5

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The recording core that the coordinator's cleanup resets: capture flags [g], the state of the
 * running start job [n0] and the start verification [z].
 */
class k4_2 {
    @JvmField
    val g = CaptureFlags()

    @JvmField
    val n0 = MutableStateFlow<Any?>(ge_2(null))

    private val verification = Verification()

    fun z(): Verification = verification

    /** [i]: the screen is recorded; [a]: capture is running. */
    class CaptureFlags {
        @JvmField
        var i = false

        @JvmField
        var a = false
    }

    class Verification {
        @JvmField
        var started = false

        /** Lets the next start verify again. */
        fun a() {
            started = false
        }
    }

    companion object r0 {
        private val core = k4_2()

        @JvmStatic
        fun m(): k4_2 = core
    }
}

/** Start-job state: the job [b] that is running, if any. */
class ge_2(@JvmField val b: Job?)
