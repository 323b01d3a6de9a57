package app.session5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** The flush scheduler's loop: every [FlushScheduler.interval] seconds the recording service flushes its pending work. */
class FlushJob(private val scheduler: FlushScheduler, private val ignored: Any?) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(scheduler.interval * 1000L)
            RecordingServiceHolder.getInstance().flushPending()
        }
    }
}
