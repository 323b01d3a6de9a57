package app.session5

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The process-wide orchestrator of cancel and upload book-keeping; its work runs on [executor].
 */
class CancelOrchestrator private constructor() {
    val executor: Executor = Executors.newSingleThreadExecutor()

    companion object {
        private val shared by lazy { CancelOrchestrator() }

        @JvmStatic
        fun getInstance(): CancelOrchestrator = shared

        @JvmStatic
        fun instance(): CancelOrchestrator = shared
    }
}
