package tasks

import androidx.appcompat.widget.r3_2
import app.session5.SessionUploader3
import app.tasks.DispatchTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A task on the upload executor, chosen by kind: kind 11 starts one upload pass over the sessions
 * ready for upload; while a pass is running (the executor's busy flag) it waits for it to end.
 */
class ExecutorTask(private val executor: r3_2, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            11 -> {
                // A pass already running may have collected before this request's session was ready:
                // the request runs again once that pass can be over.
                if (!(executor.g as AtomicBoolean).compareAndSet(false, true)) {
                    (executor.f as ScheduledExecutorService).schedule(this, 1, TimeUnit.SECONDS)
                    return
                }
                // Collected on the executor's worker, in turn with the hand-offs run there (kinds 27, 28), which
                // change the records that the collection reads back from their manifests.
                executor.execute {
                    val sessions = (executor.b as SessionUploader3).collectUploadableSessions()
                    DispatchTask(executor, 22, sessions.mapTo(ArrayList()) { androidx.fragment.app.c_2(executor, 13, it, null) }).run()
                }
            }
        }
    }
}
