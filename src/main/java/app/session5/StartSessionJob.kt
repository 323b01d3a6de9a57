/*
 * Decides whether to start a recording session and, if so, starts verification. A start needs all
 * of these: the record status or forceRecord allows it, the user has not opted out in preferences,
 * no session is active, and the last failure was not a verification failure. Failed preconditions
 * move the lifecycle to failed. Before verifying, the shared timeline events are emptied and the
 * verification kind is picked from forceRecord and the record status. A start that the status
 * blocks is remembered in the session state, and any exception marks the lifecycle failed.
 */
package app.session5

import android.content.Context

import com.uxcam.datamodel.UXConfig
import com.uxcam.screenaction.log.Verbose

import org.json.JSONArray

internal class StartSessionJob(
    private val recordStatus: UXConfig.MultiSessionRecordStatus,
    private val forceRecord: Boolean,
    private val sessionManager: SessionManager
) {
    suspend fun run() {
        try {
            // Any status other than ENABLED and DISABLED_BUT_NOT_STARTED starts only when
            // forceRecord is true.
            val shouldStart = recordStatus == UXConfig.MultiSessionRecordStatus.ENABLED ||
                    recordStatus == UXConfig.MultiSessionRecordStatus.DISABLED_BUT_NOT_STARTED ||
                    forceRecord

            val state = sessionManager.sessionState

            // With no application, or no stored value, the user counts as not opted out.
            val optOut = sessionManager.application
                ?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                ?.getBoolean("opt_out", false)
                ?: false
            // This branch only logs; the opt-out itself blocks the start through the condition
            // below.
            if (optOut) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(" : Opt out status TRUE", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // True unless the state is a FailedResult with VERIFICATION_FAILED. For example, an
            // ActiveState casts to null, null differs from VERIFICATION_FAILED, and the result is
            // true.
            val canRecreateAfterVerifyFailure =
                (sessionManager.lifecycle.stateFlow.value as? FailedResult)
                    ?.reason != ErrorCode.VERIFICATION_FAILED

            if (!optOut && sessionManager.lifecycle.stateFlow.value !is ActiveState && canRecreateAfterVerifyFailure && shouldStart) {
                if (!sessionManager.preconditionsMet()) {
                    sessionManager.lifecycle.transitionToFailed(
                        ErrorCode.PRECONDITION_FAILED,
                        "Start preconditions failed"
                    )
                    return
                }
                // Replaces the shared timeline events with an empty array before the new session
                // begins.
                ServiceContainer.getInstance().timelineEvents.events = JSONArray()

                // forceRecord gives a manual start with no activity and the current config.
                // Otherwise ENABLED uses DefaultSink, and the only remaining allowed status,
                // DISABLED_BUT_NOT_STARTED, uses InternalValidation.
                val runVerification = if (forceRecord)
                    ManualRecordingStart(
                        activity = null,
                        configuration = sessionManager.configRepository.getConfig()
                    )
                else {
                    if (recordStatus == UXConfig.MultiSessionRecordStatus.ENABLED)
                        DefaultSink.INSTANCE
                    else InternalValidation
                }
                sessionManager.runVerification(runVerification, false)
                // Returning here skips the disabled-start mark below.
                return
            }

            // Set only when the status blocks the start. An opt-out, an active session or a
            // verification failure leaves the flag unchanged.
            if (!shouldStart) {
                state.startRequestedWhileDisabled = true
            }
        } catch (e: Exception) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "UXCamStarterImplV2 Exception while starting UXCam :" + e.message,
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            // Every exception is recorded as PRECONDITION_FAILED, with the exception's message,
            // which may be null.
            sessionManager.lifecycle.transitionToFailed(
                ErrorCode.PRECONDITION_FAILED,
                e.message
            )
            e.printStackTrace()
        }
    }
}
