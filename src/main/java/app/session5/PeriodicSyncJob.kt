/*
 * Calls sync repeatedly, waiting owner.slotIndex milliseconds between calls, and leaves the loop
 * once the enclosing Job is no longer active.
 */
package app.session5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class PeriodicSyncJob(private val owner: JobSlot) {

  suspend fun run(scope: CoroutineScope) {
    while (true) {
      val job = scope.coroutineContext[Job]
      if (job == null || job.isActive) {
        ServiceContainer.getInstance().syncManager().sync()
        delay(owner.slotIndex.toLong())
      } else {
        break
      }
    }
  }
}
