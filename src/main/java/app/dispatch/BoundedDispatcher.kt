package app.dispatch

import app.runtime.TaskRunner
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Runs tasks on dispatcher with at most parallelism workers at once; each worker is a TaskRunner
 * that drains the queue.
 */
class BoundedDispatcher(
    @JvmField val dispatcher: CoroutineDispatcher,
    private val parallelism: Int,
) : CoroutineDispatcher() {
    @JvmField
    @Volatile
    var workers = 0

    @JvmField
    val allocationLock = Any()

    private val queue = ConcurrentLinkedQueue<Runnable>()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.add(block)
        if (runningWorkers.get(this) >= parallelism) return
        synchronized(allocationLock) {
            if (runningWorkers.get(this) >= parallelism) return
            runningWorkers.incrementAndGet(this)
        }
        val task = nextTaskOrRelease() ?: return
        DispatchSupport.safeDispatch(dispatcher, this, TaskRunner(this, 13, task))
    }

    /** The next queued task, or null after giving up this worker's slot when none is left. */
    fun nextTaskOrRelease(): Runnable? {
        while (true) {
            queue.poll()?.let { return it }
            synchronized(allocationLock) {
                runningWorkers.decrementAndGet(this)
                if (queue.isEmpty()) return null
                runningWorkers.incrementAndGet(this)
            }
        }
    }

    companion object {
        @JvmField
        val runningWorkers: AtomicIntegerFieldUpdater<BoundedDispatcher> =
            AtomicIntegerFieldUpdater.newUpdater(BoundedDispatcher::class.java, "workers")
    }
}
