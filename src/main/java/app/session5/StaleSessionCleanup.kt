/*
 * Waits five minutes, then removes cancel-gateway session states that are CANCELLED or FAILED and
 * completed more than five minutes before. It logs each removal when verbose logging is on. It
 * then clears the manager's poll job and restarts polling if any remaining state still has a
 * completion time.
 */
package app.session5

import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.delay

// Removes cancelled or failed sessions that completed more than 5 minutes ago
internal suspend fun cleanUpStaleSessions(manager: CancelGateway) {
    delay(300000) // 5 min
    val now = System.currentTimeMillis()
    // Ids are collected before removal, so the map is not changed while it is filtered; completion
    // 400000 ms ago qualifies, 200000 ms ago does not, and a null completedAtMs never does.
    val toRemove = manager.sessionStates.entries
        .filter { (_, info) -> info.completedAtMs?.let { now - it > 300000 } == true }
        .filter { (_, info) -> info.state == CancelState.CANCELLED || info.state == CancelState.FAILED }
        .map { it.key }

    var cleanedUp = 0
    toRemove.forEach { sessionId ->
        try {
            manager.sessionStates.remove(sessionId)
            cleanedUp++
            val loggerTAG = Verbose.LogTag.SESSION
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("[CANCEL_GATEWAY] Cleaned up session state: $sessionId",
                        Verbose.LogLevel.DEBUG, loggerTAG)
                } catch (logException: Exception) {
                    logException.printStackTrace()
                }
            }
        } catch (e: Exception) {
            val loggerTAG = Verbose.LogTag.SESSION
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("[CANCEL_GATEWAY] Error cleaning up session $sessionId: ${e.message}",
                        Verbose.LogLevel.ERROR, loggerTAG)
                } catch (logException: Exception) {
                    logException.printStackTrace()
                }
            }
        }
    }
    if (cleanedUp > 0) {
        val loggerTAG = Verbose.LogTag.SESSION
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal("[CANCEL_GATEWAY] Cleaned up $cleanedUp completed sessions",
                    Verbose.LogLevel.INFO, loggerTAG)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    // The poll job reset and the restart check run inside one block synchronized on the manager.
    synchronized(manager) {
        manager.pollJob = null
        if (manager.sessionStates.values.any { it.completedAtMs != null }) {
            manager.ensurePolling()
        }
    }
}
