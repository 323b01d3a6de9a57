/*
 * Launches an ActivityErrorHandlerJob for the given activity in the session manager's coroutine
 * scope, so the caller never blocks.
 */
package app.session5

import android.app.Activity
import kotlinx.coroutines.launch

class ActivityLaunchHandler(
    private val manager: SessionManager,
    private val session: SessionContext
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        manager.coroutineScope.launch { 
            ActivityErrorHandlerJob(manager, session, activity).run()
        }
    }
}
