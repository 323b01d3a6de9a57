/*
 * Holds one session lifecycle observer over the given repository, running in a new
 * Default-dispatcher coroutine scope.
 */
package app.session5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class ActivityCounterHolder(sessionRepository: SessionManager2) {

    val observer = SessionLifecycleObserver(
        sessionRepository,
        CoroutineScope(Dispatchers.Default),
        "ActivityCountingObserver"
    )
    
}
