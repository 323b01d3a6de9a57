package app.executor

import app.runtime.TaskRunner
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Names worker threads "name-thread-N"; each runs its task through a TaskRunner (kind 9). */
class WorkerThreadFactory(
    private val name: String,
    @JvmField val preventNetworkOperations: Boolean,
) : ThreadFactory {
    private val threadNum = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread =
        Thread(TaskRunner(this, 9, runnable), "$name-thread-${threadNum.getAndIncrement()}")
}
