/*
 * Cancels a recording session and tracks each session's cancel progress. A call to cancelSession
 * takes that session's mutex, decides whether to skip, report an in-progress cancel, or proceed,
 * and marks the session CANCELLING when it proceeds. It then leaves the lock and dispatches on the
 * plan kind: record the reason locally, stop the service, send an RPC or queue a cancel mapping.
 * Completion goes through reportCancelled or reportFailed, which set a terminal state and start a
 * background pass. That pass waits until no session is CANCELLING, then drops terminal entries
 * older than five minutes.
 */
package app.session5

import android.app.Application
import util.FileUtils
import util.FileUtils as Closer
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.log.Verbose.LogLevel
import com.uxcam.screenaction.log.Verbose.LogTag
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal class CancelGateway(
    application: Application,
    sessionManager: SessionManager2,
    private val mappingStore: CancelMappingStore,
    private val backendClient: SessionCanceller,
    private val orchestrator: RecordingServiceHolder?,
    private val localSessionStore: KeyValueCache,
    private val verificationProvider: CachedConfigProvider,
    private val stopGatewayProvider: VerificationResultSupplier,
    private val eventSink: SessionCancelTracker,
    private val sessionRepository: SessionLifecycleManager
) {
    /**
     * SupervisorJob keeps a failure in one launched child, such as the poll loop, from cancelling
     * the scope and later launches.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Written by ensurePolling and cleared in the poll job's finally block, so a new job can start
     * once the previous one has ended.
     */
    @Volatile
    internal var pollJob: Job? = null
    /**
     * Keyed by local session id. updateState replaces entries rather than mutating them, but each
     * replacement carries over the same mutex and stateFlow.
     */
    internal val sessionStates = ConcurrentHashMap<String, SessionCancelEntry>()

    suspend fun cancelSession(
        trigger: IdleStatus2,
        reason: CancelReason? = null,
        sessionId: String? = null
    ): AppComponents {
        // Falls back to the repository's current session. An empty id ends up as the
        // NO_ACTIVE_SESSION skip below.
        val targetSessionId = sessionId
            ?: (sessionRepository.stateFlow.value as SessionKey).sessionId()
            ?: ""

        // Only the mutex is taken from this object. Its state may already be stale because
        // updateState swaps in new entry instances.
        val entry = sessionStates.getOrPut(targetSessionId) { SessionCancelEntry() }

        // The decision is made under the session's lock; the outcome is handled after releasing it
        return when (val decision = entry.mutex.withLock {
            when {
                targetSessionId.isEmpty() -> SkipResult(SessionSkipped(SkipReason.NO_ACTIVE_SESSION))
                else -> {
                    // Reads the map again under the lock to see the latest replacement entry, not
                    // the one fetched above.
                    val currentState = sessionStates[targetSessionId]?.state ?: CancelState.IDLE
                    // A concurrent call that set CANCELLING before releasing the lock makes this
                    // call return AlreadyInProgressLocal instead of dispatching twice.
                    if (currentState == CancelState.CANCELLING) {
                        AlreadyInProgressLocal(targetSessionId)
                    } else {
                        val collectorSessionId = (sessionRepository.stateFlow.value as SessionKey).sessionId()
                        val isCurrentSession = collectorSessionId == targetSessionId
                        val isComplete = sessionStates[targetSessionId]?.state == CancelState.CANCELLED

                        // A CANCELLED session is skipped here only while it is still the
                        // collector's current one. Any other id goes on to plan resolution.
                        when {
                            isCurrentSession && isComplete -> SkipResult(SessionSkipped(SkipReason.ALREADY_CANCELLED))
                            else -> {
                                // An explicit reason wins; otherwise the trigger's type picks one,
                                // e.g. an IdleState2 trigger with a null reason gives DATA_FILTER.
                                val resolvedReason = reason ?: when (trigger) {
                                    is DefaultSessionSink -> CancelReason.API_CALL
                                    is IdleState2 -> CancelReason.DATA_FILTER
                                    is ActiveState2 -> CancelReason.ALREADY_IN_BACKGROUND
                                    else -> CancelReason.TECH_FAULT // CancelCause
                                }

                                when (val plan = resolveBackendSession(targetSessionId, resolvedReason)) {
                                    is SessionIdentifier.AlreadyCancelled -> SkipResult(SessionSkipped(SkipReason.ALREADY_CANCELLED))
                                    is NoOpNotFound -> SkipResult(SessionSkipped(SkipReason.NO_ACTIVE_SESSION))
                                    else -> {
                                        // Set before the lock is released, so the session is
                                        // already marked busy when dispatch starts outside the
                                        // lock.
                                        updateState(targetSessionId, CancelState.CANCELLING)
                                        ExecuteAction(
                                            localId = targetSessionId,
                                            cancelReason = resolvedReason,
                                            plan = plan,
                                            startTime = System.currentTimeMillis()
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }) {
            is ExecuteAction -> {
                // Dispatch runs outside the mutex because reportCancelled and reportFailed take
                // the same mutex, which is not reentrant.
                try {
                    logInfo("Cancelling session: local=${decision.localId}, backend=${decision.plan.backendSessionId}, reason=${decision.cancelReason}")
                    eventSink.trackCancelEvent(
                        RequestedEvent(
                            decision.cancelReason,
                            trigger,
                            decision.localId
                        )
                    )
                    dispatchOutcome(decision.localId, decision.cancelReason, decision.plan, decision.startTime)
                    CancelAccepted(decision.localId, decision.cancelReason)
                } catch (e: Exception) {
                    // Any exception from tracking or dispatch leaves the session FAILED with
                    // retryable set to true, and the caller gets CancelFailed instead of the
                    // exception.
                    reportFailed(decision.localId, decision.plan.backendSessionId, decision.cancelReason, e.message ?: "Unknown error", true)
                    CancelFailed(e.message ?: "Unknown error")
                }
            }
            is AlreadyInProgressLocal -> {
                logWarning("Cancel already in progress for session ${decision.localId}")
                // A tracking failure is swallowed here, so the caller still receives
                // AlreadyInProgress.
                try {
                    eventSink.trackCancelEvent(
                        SessionAlreadyInProgress(
                            decision.localId
                        )
                    )
                } catch (e: Exception) { }
                AlreadyInProgress(decision.localId)
            }
            is SkipResult -> {
                logInfo("Cancel skipped: ${decision.result.reason}")
                // This branch is not wrapped in try/catch, so an exception from trackCancelEvent
                // reaches the caller.
                eventSink.trackCancelEvent(
                    SkippedResult(
                        decision.result.reason.name
                    )
                )
                decision.result
            }
            else -> error("Unknown cancel decision $decision")
        }
    }

    // ========== Backend Session Resolution ==========

    private suspend fun resolveBackendSession(sessionId: String, reason: CancelReason): SessionIdentifier {
        // Builds the plan for a cancel. The collector's own session gets the repository's plan.
        // Any other session becomes an OfflineSession whose backend id may be null.
        val stateFlow = sessionRepository.stateFlow
        // The collector's current session is resolved by the session repository
        val collectorSessionId = (stateFlow.value as SessionKey).sessionId()
        // A null collector id never matches, so with no current session every id takes the offline
        // path.
        if (collectorSessionId != null && collectorSessionId == sessionId) {
            return sessionRepository.resolveCancelPlan(sessionId, reason.code)
        }
        // Any exception while looking up the id gives a null backend id rather than failing the
        // cancel.
        val finalBackend: String? = try {
            // Prefer the backend id known to the collector for this session
            val currentSessionId = (stateFlow.value as SessionKey).sessionId()
            // The current session already returned above, so this only matches if the state flow
            // changed between the two reads. A blank summary id is treated as absent.
            val collectorBackendId: String? = if (currentSessionId == sessionId) {
                sessionRepository.getSessionSummary()?.backendSessionId?.takeIf { it.isNotEmpty() }
            } else null
            // The fallback reads a file named after the session id under the storage root. Empty
            // content counts as no backend id; a session folder gives the id its upload manifest keeps.
            collectorBackendId ?: run {
                // Fallback to persisted mapping file
                val file = File(Closer.storageRoot(true), sessionId)
                FileUtils.readTextOrNull(file)?.takeIf { it.isNotEmpty() } ?: ic.SessionFiles.getBuildType(file)
            }
        } catch (e: Exception) {
            null
        }

        // An offline session with a null backend id is still dispatched. Dispatch then skips the
        // cancel mapping but still reports the session as cancelled.
        return SessionIdentifier.OfflineSession(
            localSessionId = sessionId,
            backendSessionId = finalBackend
        )
    }

    // ========== Cancel Dispatch ==========

    suspend fun dispatchOutcome(localSessionId: String, reason: CancelReason, plan: SessionIdentifier, startTime: Long) {
        // Persist the cancel reason for the local session
        try {
            // Read-modify-write of the whole map. A later cancel of the same id overwrites the
            // stored code, and a failure here does not stop the cancel.
            localSessionStore.run {
                val map = sessionMap()
                map[localSessionId] = reason.code
                saveSessionMap(map)
            }
        } catch (e: Exception) {
        }
        // Also mark the session as cancelled in the orchestrator's store
        orchestrator?.store?.markCancelled(reason.code, localSessionId)
        logInfo("Marked session as cancelled locally: local=$localSessionId, reason=$reason")

        when (plan) {
            is SessionIdentifier.OfflineSession -> {
                // Offline sessions get no RPC. The backend id is only queued, and the session is
                // reported cancelled right away.
                plan.backendSessionId?.let { backendId -> enqueueCancelMapping(backendId, reason) }
                notifyOrchestrator(localSessionId, reason)
                reportCancelled(localSessionId, plan.backendSessionId, reason, startTime)
                logSessionType(plan)
            }
            is SessionIdentifier.PreServiceSession -> {
                // Cancel verification if still in progress
                if (plan.isVerifying) {
                    // Stopping verification is launched on the verifier's own scope and not
                    // awaited, so the slot is freed below without waiting for it.
                    val verifier = verificationProvider.invoke() as VerificationController?
                    if (verifier != null) {
                        if (verifier.lifecycle.state.value is VerifyingState) {
                            verifier.asyncScope.launch {
                                runLogged("cancel verification") { verifier.cancelVerification() }
                            }
                        }
                    }
                    logDebug("Cancelled verification")
                }
                // Pre-service sessions get an immediate RPC; sendCancelRpc queues a mapping only
                // if the call fails in a retryable way.
                plan.backendSessionId?.let { backendId ->
                    sendCancelRpc(backendId, reason)
                }
                // Freeing the slot may promote a pending session
                val promotedSessionId = sessionRepository.onCancelComplete(localSessionId)
                if (promotedSessionId != null) {
                    logInfo("Pre-service cancel freed slot, pending session $promotedSessionId promoted to Verifying")
                }
                notifyOrchestrator(localSessionId, reason)
                reportCancelled(localSessionId, plan.backendSessionId, reason, startTime)
                logSessionType(plan)
            }
            is SessionIdentifier.ActiveSession -> {
                // The mapping is queued before stopping, so it is recorded even if the stop fails
                // and the session ends up FAILED.
                plan.backendSessionId?.let { backendId -> enqueueCancelMapping(backendId, reason) }
                val stopSuccess = stopSession(plan)
                onStopResult(stopSuccess, localSessionId, plan.backendSessionId, reason, startTime, plan)
            }
            is JoinExistingStop -> {
                plan.backendSessionId?.let { backendId -> enqueueCancelMapping(backendId, reason) }
                // Wait for existing STOP to complete
                val stopGateway = stopGatewayProvider.invoke()
                // A missing stop gateway counts as a failed stop, and the session is reported
                // FAILED as retryable.
                val stopSuccess = stopGateway?.awaitStop(localSessionId) ?: false
                onStopResult(stopSuccess, localSessionId, plan.backendSessionId, reason, startTime, plan)
            }
            is SessionIdentifier.AlreadyCancelled -> {
                // No-op
            }
            is NoOpNotFound -> {
                // No-op: resolved as skipped before dispatch
            }
        }
    }

    /**
     * A successful result does nothing more. Failures are queued for the upload flow unless the
     * error is a NonRetryableException.
     */
    private suspend fun sendCancelRpc(backendSessionId: String, reason: CancelReason) {
        logInfo("Executing immediate cancel RPC for backend=$backendSessionId, reason=$reason")
        try {
            val result = backendClient.cancelSession(backendSessionId, reason)
            if (result.isSuccess) {
                logInfo("Cancel RPC succeeded for backend=$backendSessionId")
            } else {
                val error = result.exceptionOrNull()
                logWarning("Cancel RPC failed for backend=$backendSessionId: ${error?.message}")
                // Enqueue if retry-worthy
                val ex = error as? Exception ?: Exception("Unknown error")
                if (ex !is NonRetryableException) {
                    logInfo("Enqueueing for retry via upload flow")
                    enqueueCancelMapping(backendSessionId, reason)
                }
            }
        } catch (e: Exception) {
            // A thrown exception is always queued, whatever its type, unlike the failure-result
            // branch above.
            logError("Exception during cancel RPC: ${e.message}")
            // Retry-worthy failure: enqueue
            enqueueCancelMapping(backendSessionId, reason)
        }
    }

    /**
     * Returns whether the stop plan reported success. A null gateway and any exception both yield
     * false without throwing.
     */
    private suspend fun stopSession(plan: SessionIdentifier.ActiveSession): Boolean {
        val stopGateway = stopGatewayProvider.invoke()
        if (stopGateway == null) {
            logWarning("stopGateway unavailable for ${plan.localSessionId}")
            return false
        }

        return try {
            // isManual is true, the crash log is empty and upload is skipped, so the stop does not
            // upload the cancelled session.
            val success = RecordingUtils.executeSessionStopPlan(
                stopGateway = stopGateway,
                plan = StopService(
                    sessionContext = plan.sessionContext,
                    isManual = true,
                    crashLog = "",
                    skipUpload = true  // Cancel should not upload
                )
            )
            logInfo("Stop completed for session ${plan.localSessionId}, success=$success (no upload)")
            success
        } catch (e: Exception) {
            logWarning("Failed to execute cancel-stop: ${e.message}")
            false
        }
    }

    /**
     * Shared by ActiveSession and JoinExistingStop. Only a successful stop notifies the
     * orchestrator; a failed one becomes a retryable FAILED report.
     */
    private suspend fun onStopResult(success: Boolean, localSessionId: String, backendSessionId: String?, reason: CancelReason, startTime: Long, plan: SessionIdentifier) {
        if (success) {
            logInfo("Stop completed successfully for session $localSessionId")
            notifyOrchestrator(localSessionId, reason)
            reportCancelled(localSessionId, backendSessionId, reason, startTime)
        } else {
            reportFailed(localSessionId, backendSessionId, reason, "Stop did not complete for cancelled session", true)
        }
        logSessionType(plan)
    }

    private fun notifyOrchestrator(localSessionId: String, reason: CancelReason) {
        orchestrator?.let { holder ->
            holder.scheduler.execute {
                holder.store.markCancelled(reason.code, localSessionId)
            }
        }
        logDebug("Notified orchestrator of cancel for local=$localSessionId")
    }

    private fun enqueueCancelMapping(backendSessionId: String, reason: CancelReason) {
        // Stores the backend id with the reason code; sendCancelRpc's log calls this path a retry
        // via the upload flow.
        mappingStore.storage.enqueueCancel(backendSessionId, reason.code)
        logDebug("Enqueued cancel mapping for backend=$backendSessionId, reason=$reason")
    }

    @Synchronized
    internal fun ensurePolling() {
        val existing = pollJob
        if (existing != null && existing.isActive) return
        pollJob = scope.launch {
            try {
                // Polls once a second. Sessions that keep entering CANCELLING keep the loop alive,
                // and removal waits until none are in that state.
                while (sessionStates.values.any { it.state == CancelState.CANCELLING }) {
                    delay(1000L)
                }
                // Five minutes before now. An entry completed at 1,000,000 ms and checked at
                // 1,200,000 ms is kept, since the cutoff is 900,000.
                val cutoff = System.currentTimeMillis() - 300_000L
                sessionStates.keys.removeAll { sid ->
                    val entry = sessionStates[sid] ?: return@removeAll false
                    // Only terminal entries go. A null completedAtMs counts as 0 and so is always
                    // older than the cutoff.
                    entry.state != CancelState.IDLE &&
                        entry.state != CancelState.CANCELLING &&
                        (entry.completedAtMs ?: 0L) < cutoff
                }
            } finally {
                // Clears the field on success, exception or cancellation, letting the next
                // terminal update start a fresh job.
                pollJob = null
            }
        }
    }

    // ========== Callback Methods ==========

    suspend fun reportCancelled(localSessionId: String, backendSessionId: String?, reason: CancelReason, startTime: Long) {
        // getOrPut makes sure a mutex exists even if this id was never seen by cancelSession.
        val entry = sessionStates.getOrPut(localSessionId) { SessionCancelEntry() }
        entry.mutex.withLock {
            updateState(localSessionId, CancelState.CANCELLED)
        }
        // Measured from the time cancelSession made its decision, so it covers the stop or RPC
        // work too.
        val durationMs = System.currentTimeMillis() - startTime
        eventSink.trackCancelEvent(
            SessionCancelSucceeded(
                localSessionId = localSessionId,
                backendSessionId = backendSessionId,
                reason = reason,
                durationMs = durationMs
            )
        )
    }

    /**
     * Same locking as reportCancelled, so a session ends in exactly one terminal state per report
     * and its mutex is shared with cancelSession.
     */
    suspend fun reportFailed(localSessionId: String, backendSessionId: String?, reason: CancelReason, message: String, retryable: Boolean) {
        val entry = sessionStates.getOrPut(localSessionId) { SessionCancelEntry() }
        entry.mutex.withLock {
            updateState(localSessionId, CancelState.FAILED)
        }
        eventSink.trackCancelEvent(
            SessionCancelFailed(
                localSessionId = localSessionId,
                backendSessionId = backendSessionId,
                reason = reason,
                errorMessage = message,
                retryable = retryable
            )
        )
    }

    // ========== State Management ==========

    private fun updateState(localSessionId: String, state: CancelState) {
        try {
            // Only CANCELLED and FAILED get a completion time and start cleanup. CANCELLING clears
            // completedAtMs.
            val shouldPoll = state == CancelState.CANCELLED || state == CancelState.FAILED
            synchronized(sessionStates) {
                // For an unknown id a fresh entry is made, and its mutex becomes the one later
                // lock holders use.
                val current = sessionStates[localSessionId] ?: SessionCancelEntry()
                // Published through the preserved flow before the map swap, so anything collecting
                // the old entry's flow sees the new state.
                current.stateFlow.value = state
                sessionStates[localSessionId] = SessionCancelEntry(
                    state = state,
                    mutex = current.mutex,
                    stateFlow = current.stateFlow,
                    completedAtMs = if (shouldPoll) System.currentTimeMillis() else null
                )
            }
            // Start polling outside the synchronized block
            if (shouldPoll) {
                // Called after leaving the map's monitor, so this thread never holds the map lock
                // and the gateway lock at the same time.
                ensurePolling()
            }
        } catch (e: Exception) {
            // Failures are logged only; the caller cannot tell that the state was not updated.
            logError("Error updating state for session $localSessionId: ${e.message}")
        }
    }

    // ========== Logging ==========

    companion object {
        private fun log(tag: LogTag, message: String, level: LogLevel) {
            // Nothing is formatted or sent when verbose logging is off. A logging failure is
            // printed and never reaches the caller.
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("[CANCEL_GATEWAY] $message", level, tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        private fun logInfo(message: String) {
            log(LogTag.SESSION, message, LogLevel.INFO)
        }

        private fun logDebug(message: String) {
            log(LogTag.SESSION, message, LogLevel.DEBUG)
        }

        private fun logWarning(message: String) {
            log(LogTag.SESSION, message, LogLevel.WARNING)
        }

        private fun logError(message: String) {
            log(LogTag.SESSION, message, LogLevel.ERROR)
        }

        /** Runs [block]; a failure is logged and not rethrown. */
        private inline fun runLogged(action: String, block: () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
                logWarning("Failed to $action: ${e.message}")
            }
        }

        private fun logSessionType(type: SessionIdentifier) {
            // Maps each plan kind to a fixed label for the log line, including the NoOpNotFound
            // kind, which dispatch never logs.
            val label = when (type) {
                is SessionIdentifier.OfflineSession -> "OfflineSession"
                is SessionIdentifier.PreServiceSession -> "PreServiceSession"
                is SessionIdentifier.ActiveSession -> "ActiveSession"
                is JoinExistingStop -> "JoinExistingStop"
                is SessionIdentifier.AlreadyCancelled -> "AlreadyCancelled"
                is NoOpNotFound -> "NotFound"
            }
            logInfo("Cancel path: $label (local=${type.localSessionId}, backend=${type.backendSessionId})")
        }
    }
}
