package tasks

import androidx.appcompat.widget.r3_2
import app.session5.SessionUploader3
import app.tasks.DispatchTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A task on the upload executor, chosen by kind: kind 11 starts one upload pass over the sessions
 * ready for upload, unless a pass is already running (the executor's busy flag).
 */
class ExecutorTask(private val executor: r3_2, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            11 -> {
                if (!(executor.g as AtomicBoolean).compareAndSet(false, true)) return
                val sessions = (executor.b as SessionUploader3).collectUploadableSessions()
                executor.execute(DispatchTask(executor, 22, sessions.mapTo(ArrayList()) { androidx.fragment.app.c_2(executor, 13, it, null) }))
            }
        }
    }
}
