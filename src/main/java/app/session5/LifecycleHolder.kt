package app.session5

import concurrency.AppScope
import kotlinx.coroutines.t1

class LifecycleHolder(
    val lifecycleManager: SessionLifecycleManager,
    scope: AppScope
) {
    var job: t1? = null
    /**
     * Every holder starts from the shared LifecycleDefaults value.
     */
    var active: Boolean = LifecycleDefaults.initiallyActive
}
