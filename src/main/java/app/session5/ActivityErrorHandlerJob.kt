/*
 * Switches to the main dispatcher to start a session for the given activity; any exception from
 * that start goes to the owner's error reporting with the same session context.
 */
package app.session5

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ActivityErrorHandlerJob(
    private val owner: SessionManager,
    private val sessionContext: SessionContext,
    private val activity: Activity
) {
    suspend fun run() {
        try {
            withContext(Dispatchers.Main) {
                owner.startSession(sessionContext = sessionContext, activity = activity)
            }
        } catch (e: Exception) {
            owner.reportError(sessionContext, e)
        }
    }
}
