/*
 * Starts recording through the manager's SessionManager3 state holder and passes the verified
 * response to handleStartResponse. Passing checkPreconditions as false skips the precondition
 * check. When the check runs and fails, the error reporter moves to a failed state with
 * PRECONDITION_FAILED.
 */
package app.session5

import com.uxcam.screenaction.log.Verbose

internal suspend fun startSessionGateway(
    checkPreconditions: Boolean,
    manager: SessionManager,
    parameters: RecordingStart
) {
    try {
        if (!checkPreconditions || SessionManager.arePreconditionsMet(manager)) {
            val stateHolder = SessionManager.getStateHolder(manager) as SessionManager3
            val response = stateHolder.startAndVerify(parameters)
            SessionManager.handleStartResponse(manager, response)
        } else {
            manager.errorReporter.transitionToFailed(
                ErrorCode.PRECONDITION_FAILED,
                "Start preconditions failed"
            )
        }
    } catch (e: Exception) {
        // Any exception in the try block, including a failed cast, is logged when the debug flags
        // allow and then passed to handleStartFailure.
        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "Failed to start session through gateway: ${e.message}",
                    Verbose.LogLevel.ERROR,
                    tag
                )
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
        SessionManager.handleStartFailure(manager, e)
    }
}
