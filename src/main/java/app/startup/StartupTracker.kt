package app.startup

import java.util.concurrent.atomic.AtomicBoolean

/** Process-wide app start state: whether the first frame has been drawn. */
class StartupTracker private constructor() {
    @JvmField
    val firstDrawDone = AtomicBoolean(false)

    companion object {
        private val instance = StartupTracker()

        @JvmStatic
        fun getInstance(): StartupTracker = instance
    }
}
