/*
 * Runs a suspending action and swallows any Exception it throws, logging the description and
 * message only when verbose and debug logging are both on; a failing log call is printed instead.
 */
package app.session5

import com.uxcam.screenaction.log.Verbose

private suspend fun logFailure(action: suspend () -> Unit, description: String) {
    try {
        action.invoke()
    } catch (e: Exception) {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[LIFECYCLE] Failed to $description: ${e.message}",
                    Verbose.LogLevel.ERROR,
                    Verbose.LogTag.DEFAULT
                )
            } catch (logError: Exception) {
                logError.printStackTrace()
            }
        }
    }
}
