/*
 * Ends whatever session is in progress and asks for a new one. It reads the lifecycle state once:
 * an active session is stopped, a verification in progress gets a cancellation job launched on the
 * manager's async scope, and any other state is left alone. After a two-second wait, it clears the
 * session-start fields, then runs verification with the default sink and logs the request. Any
 * exception is swallowed and logged only when both verbose and debug logging are on.
 */
package app.session5

import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.launch

import java.util.HashMap

internal class SessionRestartJob(private val session: SessionManager) {
    suspend fun run() {
        try {
            val currentState = session.stateManager.lifecycle.stateFlow.value
            when (currentState) {
                is ActiveState -> {
                    if (Verbose.verboseEnabled) {
                        try {
                            Verbose.logInternal(
                                "[NEW_SESSION] Active session detected -> stopping",
                                Verbose.LogLevel.INFO,
                                Verbose.LogTag.SESSION
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The completion callback is empty, so nothing here waits for the stop to
                    // finish.
                    session.sessionStopper.value.stop(true, false) {}
                }
                is VerifyingState -> {
                    if (Verbose.verboseEnabled) {
                        try {
                            Verbose.logInternal(
                                "[NEW_SESSION] Verification in progress -> cancelling",
                                Verbose.LogLevel.INFO,
                                Verbose.LogTag.SESSION
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val manager = session.stateManager
                    // The state is checked again because it may have changed since it was first
                    // read.
                    if (manager.lifecycle.stateFlow.value is VerifyingState) {
                        val cancelVerification = CancelVerificationJob(manager)
                        // The cancellation is launched rather than awaited, so this job moves on
                        // to the wait without it finishing.
                        manager.asyncScope.launch {
                            ManagerEventJob(cancelVerification, "cancel verification").run()
                        }
                    }
                }
                else -> {}
            }

            // This wait runs after both branches, and also when no session was active.
            session.waitFor(2000L)

            // Clears the started and pre-session flags, drops the activity reference, and clears
            // any start requested while disabled, all before verification runs.
            with(session.sessionState) {
                isSessionStarted.set(false)
                isPreSession = false
                activityRef = null
                startRequestedWhileDisabled = false
            }

            session.runVerification(DefaultSink.INSTANCE, true)
            // The replace produces the message "[ startNewSession ]", logged with an empty map.
            RecordingUtils.logInfo("[ #event# ]".replace("#event#", "startNewSession"), HashMap<String, Any>())
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("New Session Start requested", Verbose.LogLevel.INFO, Verbose.LogTag.SESSION)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } catch (e: Exception) {
            // Restart failures are logged only when both verbose and debug logging are on; a
            // failure while logging is only printed.
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to restart session cleanly: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }
}
