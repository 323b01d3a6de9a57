package app.session5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class LifecycleHolder(
    val lifecycleManager: SessionLifecycleManager,
    scope: CoroutineScope
) {
    var job: Job? = null
    /**
     * Every holder starts inactive.
     */
    var active: Boolean = false

    /** Follows the lifecycle: active while a session is. */
    suspend fun observe() {
        ObserveStateCollector(this).run()
    }

    /** The lifecycle whose states this holder follows. */
    val controller: SessionLifecycleManager get() = lifecycleManager

    fun onStateChanged(state: SessionKey) {
        active = state is ActiveState
    }
}
