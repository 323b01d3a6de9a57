/*
 * Runs the activity phase of a session start. When that phase returns false, it logs a warning if
 * both debug flags are on, then has the error reporter fail the stuck start for that local session
 * id.
 */
package app.session5

import android.app.Activity
import com.uxcam.screenaction.log.Verbose

private suspend fun deferredSessionStart(
    manager: SessionManager,
    session: SessionContext,
    activity: Activity
) {
    val ok = SessionManager.runActivityPhase(manager, session, activity)
    if (!ok) {
        // The activity phase was superseded.
        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[SESSION_START] Deferred activity phase superseded for ${session.localSessionId}",
                    Verbose.LogLevel.WARNING,
                    tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // This runs whether logging was skipped, succeeded or threw.
        manager.errorReporter.failStuckServiceStart(session.localSessionId)
    }
}
