package app.session5

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The process-wide orchestrator of cancel and upload book-keeping; its work runs on [executor].
 */
class CancelOrchestrator private constructor() {
    val executor: Executor = Executors.newSingleThreadExecutor()
    val b: Executor get() = executor

    /** Session statuses (4 = cancelled) waiting to be written to the session registry. */
    val a = PendingStatuses()

    class PendingStatuses {
        val statuses = ConcurrentHashMap<String, Int>()

        fun E(status: Int, localSessionId: String) {
            statuses[localSessionId] = status
        }
    }

    companion object {
        private val shared by lazy { CancelOrchestrator() }

        @JvmStatic
        fun getInstance(): CancelOrchestrator = shared

        @JvmStatic
        fun instance(): CancelOrchestrator = shared
    }
}
