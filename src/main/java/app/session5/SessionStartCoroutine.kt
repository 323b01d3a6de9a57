/*
 * Starts a session in stages: verification completion, context initialization, then the activity
 * and running phases on the main thread. Each stage sits in its own try block. Any exception is
 * logged and followed by clearSession, which ends the start. Between stages, shouldProceed is
 * checked for the session's local id. If it is false, the method logs and returns without clearing
 * the session. After the main-thread phase, a start that reached the activity phase but not
 * running is cleaned up.
 */
package app.session5

import android.app.Activity
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the phases of starting a session: verification, context and activity.
 * Any failure is logged and the session is cleared.
 */
internal class SessionStartCoroutine(
    private val manager: SessionManager,
    private val session: SessionContext,
    private val activity: Activity
) {
    /**
     * Written inside withContext(Dispatchers.Main) and read afterwards on the caller's context.
     * Both are reset before each main-thread phase.
     */
    private var activityReached = false
    private var runningReached = false

    suspend operator fun invoke() {
        try {
            manager.lifecycleManager.onVerificationCompleted(session)
        } catch (e: Exception) {
            // logFailure returns Unit, so this line logs, clears the session and returns from
            // invoke in one step.
            return logFailure(e).also { manager.clearSession(session, e) }
        }

        try {
        manager.sessionState.awaitingVerification = false
        manager.refreshSessionState()

        // Stop if this session was cancelled while suspended
        if (!manager.lifecycleManager.shouldProceed(session.localSessionId)) {
            // Unlike the exception paths, a cancellation here calls no clearSession.
            logCancelledBeforeContext()
            return
        }

        // Step 1: Initialize session context and state
        manager.sessionInitializer.initialize(session, activity)

        } catch (e: Exception) {
            return logFailure(e).also { manager.clearSession(session, e) }
        }

        try {
        // Stale detection after initializeSession (between Step 1 and 2)
        if (!manager.lifecycleManager.shouldProceed(session.localSessionId)) {
            logCancelledAfterContext()
            return
        }

        // Step 2: Start activity and running phase on the main thread
        activityReached = false
        // startRunning is called only when startWithActivity returns true. So runningReached can
        // be true only if activityReached is true.
        runningReached = false
        withContext(Dispatchers.Main) {
            activityReached = manager.startWithActivity(session, activity)
            if (activityReached) {
                runningReached = manager.startRunning(session)
            }
        }

        } catch (e: Exception) {
            return logFailure(e).also { manager.clearSession(session, e) }
        }

        try {
        // Stale detection after startWithActivity (between Step 2 and 3)
        // Post-activity check: preserve sdkActive if superseded.
        if (activityReached && !runningReached) {
            // This branch handles activity reached but running not reached. If the activity phase
            // itself failed, this block does nothing.
            logSuperseded()
            val nextState = manager.lifecycleManager.state.value
            // A replacement counts only if the state's id is non-empty and differs from this
            // session's id. For example, state id "B" with session "A" keeps recording on, while
            // null, "" or "A" turns it off.
            val hasReplacementSession = nextState.sessionId()
                ?.takeIf { it.isNotEmpty() && it != session.localSessionId }
            if (hasReplacementSession != null) {
                logPreserved(hasReplacementSession)
            } else {
                // With no replacement session, the recording flag is cleared.
                // failStuckServiceStart below runs in both cases.
                manager.sessionState.isRecording = false
            }
            // Clean up the start that never reached running
            manager.lifecycleManager.failStuckServiceStart(session.localSessionId)
        }

        } catch (e: Exception) {
            return logFailure(e).also { manager.clearSession(session, e) }
        }
    }

    private fun logFailure(e: Exception) {
        // Every logging helper returns early unless both the verbose and debug flags are on. An
        // exception thrown while logging is printed, not rethrown.
        if (!Verbose.verboseEnabled || !Verbose.debugEnabled) return
        try {
            Verbose.logInternal("Failed to initialize session: ${e.message}",
                level = Verbose.LogLevel.ERROR, tag = Verbose.LogTag.DEFAULT)
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
    }

    private fun logCancelledBeforeContext() {
        if (!Verbose.verboseEnabled || !Verbose.debugEnabled) return
        try {
            Verbose.logInternal("[SESSION_START] Session ${session.localSessionId} was cancelled before context phase",
                level = Verbose.LogLevel.DEBUG, tag = Verbose.LogTag.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun logCancelledAfterContext() {
        if (!Verbose.verboseEnabled || !Verbose.debugEnabled) return
        try {
            Verbose.logInternal("[SESSION_START] Session ${session.localSessionId} was cancelled after context phase",
                level = Verbose.LogLevel.DEBUG, tag = Verbose.LogTag.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun logSuperseded() {
        if (!Verbose.verboseEnabled || !Verbose.debugEnabled) return
        try {
            Verbose.logInternal("[SESSION_START] Activity phase did not reach running for ${session.localSessionId}; likely superseded by stop/cancel",
                level = Verbose.LogLevel.WARNING, tag = Verbose.LogTag.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun logPreserved(superseding: String) {
        if (!Verbose.verboseEnabled || !Verbose.debugEnabled) return
        try {
            Verbose.logInternal("[SESSION_START] Preserving sdkActive because session ${session.localSessionId} was superseded by $superseding",
                level = Verbose.LogLevel.DEBUG, tag = Verbose.LogTag.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
