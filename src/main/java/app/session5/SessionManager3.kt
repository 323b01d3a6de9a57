/*
 * Starts recording sessions in two phases. startSession3 runs under the shared stateMutex: it
 * turns down starts the lifecycle state or the preconditions forbid, creates a local session id
 * and asks the lifecycle whether to proceed or queue. verifyQueuedSession runs outside that lock:
 * it waits for a queued start to reach verifying, calls the backend verifier on the IO dispatcher,
 * and passes the outcome to verifySession, onVerificationFailed or onVerificationError, each of
 * which moves lifecycle.stateFlow on. startAndVerify chains both phases, and enqueueSession hands
 * each local session to the dispatcher once per id.
 */
package app.session5

import android.app.Application
import android.content.Context
import android.text.TextUtils
import com.uxcam.datamodel.UXConfig
import com.uxcam.screenaction.log.Verbose
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import util.FileUtils as Closer

/**
 * Session lifecycle management.
 *
 * - startSession3: eligibility checks and lifecycle acquisition, guarded by [stateMutex]
 * - verifyQueuedSession: backend verification of an acquired session
 *
 * Dispatching of verified sessions is guarded by a separate mutex.
 */
internal class SessionManager3(
    private val context: Application,
    private val uploader: VerificationManager,
    private val dispatcher: NetworkStore,
    private val stopState: SessionManager2,
    private val configStore: ConfigHolder,
    private val verificationFactory: SessionInfoProvider,

    private val offlineStore: CancelMappingStore,

    private val sessionLauncher: ObservableState,
    private val stateMutex: Mutex,
    private val backgroundCanceller: CancelMappingStore,
    val lifecycle: SessionLifecycleManager,
    val asyncScope: CoroutineScope,
) : StateHolder {

    /**
     * Returns the same scope as asyncScope, which also runs the fire-and-forget launches for
     * session start and failure reporting.
     */
    val scope: CoroutineScope
        get() = asyncScope

    /** Cancels a verification in progress: the verifying start gives its slot back. */
    fun cancelVerification() {
        // The state is read once. In any state other than VerifyingState, such as active or
        // initializing, the call does nothing.
        if (lifecycle.stateFlow.value is VerifyingState) lifecycle.stopSession(StopReason.CANCELLED)
    }

    /**
     * Holds the local session ids already passed to dispatcher. It is read and written only inside
     * queueMutex, so two concurrent enqueueSession calls for the same id cannot both dispatch it.
     */
    private val queuedSessions = mutableSetOf<String>()
    private val queueMutex = Mutex()

    suspend fun checkPendingAfterDelay(sessionId: String): Boolean {
        // Waits at most 30 s for the lifecycle to move on to verifying this session. On timeout the pending entry for this
        // id is consumed and false is returned, so a queued start that never resolves is dropped.
        val state = withTimeoutOrNull(30_000L) {
            // A StateFlow replays its current value, so a session that is already verifying
            // matches at once instead of waiting for the next emission.
            lifecycle.stateFlow.first { it is VerifyingState && it.sessionId() == sessionId }
        }

        return if (state != null) {
            // A non-null state has already passed the predicate above, so this branch yields true.
            state is VerifyingState && state.sessionId() == sessionId
        } else {
            lifecycle.consumePendingSession(sessionId)
            false
        }
    }

    /**
     * This is the second phase after startSession3. It takes no stateMutex itself, so the network
     * wait does not hold up other start requests. It returns AlreadyInProgressTrigger,
     * FailureResult, SessionSuccess or SkippedResult2.
     */
    suspend fun verifyQueuedSession(action: VerifyAction): Any {
        // Queued sessions are only verified if they are still pending
        if (action.isQueued) {
            // Only queued actions wait, for up to 30 s. Actions that proceeded directly go
            // straight to verification.
            val canProceed = checkPendingAfterDelay(action.sessionId)
            if (!canProceed) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled)
                    logSafely("[LIFECYCLE] Queued session ${action.sessionId} no longer pending; skipping verification", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                // A dropped queued start is reported as already in progress, not as a failure, and
                // the lifecycle is not marked failed.
                return AlreadyInProgressTrigger(action.owner)
            }
        }

        // Non-queued actions carry the context built inside the lock. Queued ones carry null, so
        // their context is only created here, after the wait.
        val verificationContext = action.verificationContext
            ?: verificationFactory.create(action.owner)

        // Any exception from the verifier goes to onVerificationError. That marks the lifecycle
        // failed with VERIFICATION_FAILED and does not record the app key as killed.
        val response = try {
            withContext(Dispatchers.IO) {
                uploader.verify(verificationContext, action.appKey)
            }
        } catch(e: Exception) {
            if(Verbose.verboseEnabled) logSafely("Session verification failed: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.SESSION)
            return onVerificationError(action.owner, action.sessionId, e)
        }

        // The when has no else branch, so the verifier's result type must be sealed with exactly
        // these two subtypes. Adding a subtype breaks compilation here.
        return when(response) {
            is SettingsSuccess -> verifySession(response, action.owner, action.appKey, action.sessionId)
            is FailureResult2 -> onVerificationFailed(response, action.owner, action.appKey, action.sessionId)
        }
    }

    /**
     * Log and return FailureResult
     */
    suspend fun onVerificationFailed(failure: FailureResult2, trigger: StartRequest, appKey: String, sessionId: String): FailureResult {
        // Maps the failure kind to the reported reason and the lifecycle error code
        val (reason, errorCode) = when(failure.reason.ordinal) {
            // The mapping is keyed on the enum's ordinal, not its name. Reordering or inserting
            // constants in that enum silently changes which pair is chosen. Ordinals 0 and 5 both
            // give INVALID_APP_KEY, which also stores the key below.
            0 -> Pair(FailureReason.VERIFICATION_FAILED, ErrorCode.INVALID_APP_KEY)
            1 -> Pair(FailureReason.NETWORK_ERROR, ErrorCode.VERIFICATION_FAILED)
            5 -> Pair(FailureReason.VERIFICATION_FAILED, ErrorCode.INVALID_APP_KEY)
            // Ordinal 6 is the only case reported as PRECONDITION_FAILED. Every ordinal other than
            // 0, 1, 5 and 6 falls through to VERIFICATION_FAILED for both values.
            6 -> Pair(FailureReason.PRECONDITION_FAILED, ErrorCode.PRECONDITION_FAILED)
            else -> Pair(FailureReason.VERIFICATION_FAILED, ErrorCode.VERIFICATION_FAILED)
        }
        if (Verbose.verboseEnabled)
            logSafely("Session verification failed: ${failure.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.SESSION)
        if (Verbose.verboseEnabled && Verbose.debugEnabled)
            logSafely("[SESSION_VERIFY_FAILED] FailureReason=${reason} Exception=${failure.exception?.javaClass?.simpleName}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
        // checkPreconditions refuses later starts in this process when the lifecycle state is a
        // FailedResult whose reason is INVALID_APP_KEY.
        lifecycle.transitionToFailed(sessionId, errorCode, failure.message)
        // A killed key is remembered, so the start task refuses it in a later process without asking.
        if (errorCode == ErrorCode.INVALID_APP_KEY)
            // apply() queues the write to disk asynchronously, so the suspend call is not blocked
            // by storage I/O.
            context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE).edit().putString("killed_app_key", appKey).apply()

        runCatching {
            // The launch is fire-and-forget: the FailureResult is returned without waiting for
            // recordFailure. runCatching only catches an exception thrown by launch itself, not
            // one thrown inside the launched coroutine.
            asyncScope.launch {
                sessionLauncher.recordFailure(
                    scope = appKey,
                    reason = failure.reason.name,
                    result = failure
                )
            }
        }
        // The caller receives the mapped FailureReason. The raw failure kind only reaches
        // recordFailure, as its name.
        return FailureResult(
            reason = reason,
            message = failure.message,
            exception = failure.exception,
            trigger = trigger
        )

    }

    /**
     * Applies a successful verification.
     *
     * Starts the session when the app is in the foreground (or no foreground signal exists),
     * otherwise cancels the backend session and reports the app as being in background.
     */
    suspend fun verifySession(
        element: SettingsSuccess, trigger: StartRequest, appKey: String, localSessionId: String
    ): Any {
        // Retrieve start caller type source
        val sourceType = when (trigger) {
            is ManualRecordingStart -> "Manual"
            is ForegroundResume -> "ForegroundResume"
            is DefaultSink -> "NewSession"
            is InternalValidation -> "Internal(validateAndStartVerification)"
            else -> throw NoWhenBranchMatchedException()
        }
        /**
         * Create session context for application lifetime
         */
        var sessionContext = createSessionContext(element, localSessionId)

        // Foreground state at the time the verification response arrived
        val hasForegroundSignal = ForegroundTrackerRegistry.started
        // Foreground is judged by the counter being above zero. For example, a count of 2 means
        // foreground and a count of 0 means background.
        val activityCount = ForegroundTrackerRegistry.counter.get()
        val isInForeground = activityCount > 0
        if (Verbose.verboseEnabled && Verbose.debugEnabled)
            logSafely("Foreground check: $isInForeground (activity count: $activityCount)", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)

        // Truth table: with no signal the start proceeds whatever the count is. With a signal and
        // count 3 it proceeds. With a signal and count 0 it takes the background branch at the
        // end.
        val canStart = !hasForegroundSignal || isInForeground

        // Only the first 8 characters of the app key are written to the log.
        if (Verbose.verboseEnabled) logSafely("[VERIFY_FOREGROUND_CHECK] HasSignal=$hasForegroundSignal IsInForeground=$isInForeground" +
                "Trigger=$sourceType AppKey=${appKey.take(8)}",
            Verbose.LogLevel.INFO, Verbose.LogTag.VERIFY)

        // This id is used only in log text. The placeholder appears when the backend returned no
        // session id.
        val sessionId = element.settings.sessionId ?: "N/A (cache fallback)"
        // A cache fallback also makes createSessionContext build an offline context, even when a
        // backend session id is present.
        val usingCache = element.verification.cacheFallback

        // In this branch the session is started and SessionSuccess is returned. Otherwise control
        // falls through to the background handling below.
        if (canStart) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) logSafely(
                "[SESSION_VERIFY_SUCCESS] Trigger=$sourceType AppKey=${appKey.take(8)} SessionId=$sessionId " +
                        "RecordingEnabled=${element.settings.recordingEnabled} UploadEnabled=${element.settings.uploadEnabled} " +
                        "IsOfflineSession=${element.verification.isOfflineSession} CacheFallback=$usingCache",
                Verbose.LogLevel.INFO, Verbose.LogTag.SESSION
            )
            if (Verbose.verboseEnabled)
                logSafely("Session verified successfully", Verbose.LogLevel.INFO, Verbose.LogTag.SESSION)

            try {
                // The key list is de-duplicated before it is saved as one comma-joined string. For
                // example, stored keys a,b plus a new key c are saved as "a,b,c". Adding a, which
                // is already stored, leaves "a,b".
                val appKeys = AppComponents.storedAppKeys()
                if (!appKeys.contains(appKey)) {
                    appKeys.add(appKey)
                }

                RecordingUtils.storeAppKeys(TextUtils.join(",", appKeys))

            } catch (exception: Exception) {
                // A storage error is only logged, with the site label. The session start
                // continues.
                RecordingUtils.logError(
                    "[ #event# ]".replace("#event#", "EXCEPTION"),
                    HashMap<String, String?>().apply {
                        put("site_of_error", "AppKeyStorage::saveAppKey()")
                        put("reason", exception.message)
                    })
            }

            /**
             * Offline sessions are limited: below the limit the offline counter is incremented,
             * past the limit the session continues with video recording disabled.
             */
            var currentElement = element

            if (sessionContext.isOffline) {
                // Falls back to 5 when the backend provides no limit
                val offlineLimits = element.verification.offlineLimits
                // The first non-null value wins. For example, with offlineLimits null the limit is
                // 5; with maxOfflineSessions null and fallbackMaxOfflineSessions 3 the limit is 3.
                val maxAllowed = offlineLimits?.maxOfflineSessions ?: offlineLimits?.fallbackMaxOfflineSessions
                    ?: 5
                if (Verbose.verboseEnabled && Verbose.debugEnabled)
                    logSafely("[SESSION_OFFLINE_CHECK] Checking offline limits: maxAllowed=$maxAllowed",
                        Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)

                val canAddOffline = synchronized(offlineStore) {
                    // If prefs is null the count reads as 0, so the check passes. For example, a
                    // count of 4 with max 5 passes, while a count of 5 with max 5 hits the limit.
                    val current = offlineStore.storage.prefs?.getInt("current_offline_session_count", 0) ?: 0
                    val canAdd = current < maxAllowed
                    if (Verbose.verboseEnabled && Verbose.debugEnabled)
                        logSafely("", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    canAdd
                }

                if (!canAddOffline) {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled)
                        logSafely("[SESSION_OFFLINE_LIMIT] Trigger=$sourceType MaxOffline=$maxAllowed " +
                                "Result=SKIPPED Reason=MAX_OFFLINE_SESSIONS_REACHED",
                            Verbose.LogLevel.WARNING, Verbose.LogTag.SESSION)
                    if (Verbose.verboseEnabled && Verbose.debugEnabled)
                        logSafely("[SESSION_OFFLINE_LIMIT] Max offline sessions reached: $maxAllowed",
                            Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                    // Only recordingEnabled is changed. The SDK settings, the verification data
                    // and the response are carried over unchanged.
                    currentElement = SettingsSuccess(
                        element.settings.copy(recordingEnabled = false),
                        element.sdkSettings,
                        element.verification,
                        element.response
                    )
                    // The context is rebuilt so that its verifiedSettings match currentElement.
                    // Both SessionSuccess and launchSession then see recording disabled. The
                    // session folder already exists, so it is reused.
                    sessionContext = createSessionContext(currentElement, localSessionId)
                    if (Verbose.verboseEnabled && Verbose.debugEnabled)
                        logSafely("[SESSION_OFFLINE_LIMIT] Continue session recording with video recording disabled",
                            Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } else {
                    // Increment offline session count
                    synchronized(offlineStore) {
                        val current = offlineStore.storage.prefs?.getInt("current_offline_session_count", 0) ?: 0
                        val updated = current + 1
                        // With null prefs nothing is written and the count stays where it was.
                        offlineStore.storage.prefs?.edit()?.putInt("current_offline_session_count", updated)?.apply()
                        if (Verbose.verboseEnabled && Verbose.debugEnabled)
                            logSafely("Incremented offline count: $current \u2192 $updated",
                                Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    }
                    if (Verbose.verboseEnabled && Verbose.debugEnabled)
                        logSafely("[SESSION_OFFLINE_INCREMENT] Incremented offline session counter",
                            Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                }
            }

            // Launch session using observable state holder
            runCatching {
                // launchSession runs asynchronously, so SessionSuccess may be returned before the
                // session has started. Passing currentElement ensures that a session over the
                // offline limit launches with recording disabled.
                asyncScope.launch {
                    sessionLauncher.launchSession(
                        scope = appKey,
                        verifiedSettings = currentElement.settings,
                        result = currentElement
                    )
                }
            }
            // Apply configuration for manual sessions
            if (trigger is ManualRecordingStart) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled)
                    logSafely("[SESSION_CONFIG_APPLY] Trigger=Manual ConfigApplied=true", Verbose.LogLevel.INFO, Verbose.LogTag.SESSION)

                // Only manual starts copy their configuration into the shared config, and this
                // happens after the launch has been scheduled. The verbose flags are reset here,
                // so the log check just below already uses the new flags.
                configStore.getConfig().apply(trigger.configuration)
                Verbose.configure(
                    trigger.configuration.isVerboseLogEnabled,
                    trigger.configuration.isVerboseDebugModeEnabled
                )
            }
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[SESSION_READY] Trigger=$sourceType SessionId=$sessionId State=VERIFIED " +
                        "Result=SUCCESS CacheFallback=$usingCache IsOffline=${sessionContext.isOffline}",
                    Verbose.LogLevel.INFO, Verbose.LogTag.SESSION)

           // The returned context is the rebuilt one when the offline limit was reached.
           return SessionSuccess(
                sessionContext,
                trigger = trigger
            )

        }
        // Handle canStart = false: app went to background during verification
        // Backend just created a session - we need to cancel it
        if (Verbose.verboseEnabled)
            // Reaching this point means the app had a foreground signal but no started activities
            // when the response arrived.
            logSafely(
                "[VERIFY_SKIPPED_BACKGROUND] App is in background, skipping session start. Trigger=$sourceType " +
                        "AppKey=${appKey.take(8)} SessionId=${element.settings.sessionId}",
                Verbose.LogLevel.WARNING, Verbose.LogTag.VERIFY,
            )

        // Enqueue a cancel for the backend session created by this verification
        val serverSessionId = element.settings.sessionId
        // Offline and cache-fallback sessions may carry no backend id. In that case nothing is
        // enqueued for cancellation.
        if (serverSessionId != null) {
            // Reason 4: the app was already in background when the verification response arrived
            backgroundCanceller.storage.enqueueCancel(serverSessionId, 4)
            if (Verbose.verboseEnabled)
                logSafely(
                    "[VERIFY_CANCEL_ORPHANED] Enqueued backend cancel for orphaned session. " +
                            "SessionId=$serverSessionId Reason=ALREADY_IN_BACKGROUND",
                    Verbose.LogLevel.INFO, Verbose.LogTag.VERIFY
                )
        } else if (serverSessionId != null) {
            if (Verbose.verboseEnabled)
                logSafely(
                    "[VERIFY_CANCEL_ORPHANED] Cannot cancel orphaned session - CancelStateManager not available. " +
                            "SessionId=$serverSessionId",
                    Verbose.LogLevel.WARNING, Verbose.LogTag.VERIFY
                )
        }

        // The lifecycle is stopped first, and processPending is called afterwards so that any
        // pending start the lifecycle holds can be handled.
        lifecycle.stopSession(StopReason.UNKNOWN)
        lifecycle.processPending()

        // The skip result still carries the session context, and its folder has already been
        // created on disk by createSessionContext.
        return SkippedResult2(
            reason = SkipReason.APP_IN_BACKGROUND,
            message = "Verification succeeded but app is in background",
            trigger = trigger,
            activeSession = sessionContext
        )


    }


    /**
     * Try to start a new session with all necessary checks.
     *
     * Returns ImmediateResult(result) for early exits (guards, errors).
     * Returns VerifyAction when the session was acquired and still needs verification.
     *
     * @param request Start request containing configuration and parameters
     */
    suspend fun startSession3(request: StartRequest): Any	= stateMutex.withLock {
        // The same four-way mapping appears in verifySession and checkPreconditions. A
        // StartRequest subtype outside these four throws NoWhenBranchMatchedException. Inside
        // withLock, the exception still releases stateMutex.
        val sourceType = when (request) {
            is ManualRecordingStart -> "Manual"
            is ForegroundResume -> "ForegroundResume"
            is DefaultSink -> "NewSession"
            is InternalValidation -> "Internal(validateAndStartVerification)"
            else -> throw NoWhenBranchMatchedException()
        }

        if (Verbose.verboseEnabled && Verbose.debugEnabled)
            logSafely("[SESSION_START_REQUEST] Trigger=$sourceType State=${lifecycle.stateFlow.value}",
                Verbose.LogLevel.INFO,
                Verbose.LogTag.SESSION)

        // Early return checks
        val currentState = lifecycle.stateFlow.value

        // The state checks run before the preconditions, so a busy lifecycle is answered without
        // reading preferences or config. Each early exit is wrapped in ImmediateResult, so
        // startAndVerify returns it without verifying.
        if (currentState is ActiveState) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[SESSION_ALREADY_ACTIVE] Trigger=$sourceType State=RUNNING " +
                        "Result=SKIPPED Reason=SESSION_ALREADY_ACTIVE",
                    Verbose.LogLevel.WARNING,
                    Verbose.LogTag.SESSION)
            return@withLock ImmediateResult(
                SkippedResult2(
                    reason = SkipReason.SESSION_ALREADY_ACTIVE,
                    message = "Session is already active",
                    trigger = request,
                    activeSession = null
                )
            )
        }

        // A second start during verification is reported as already in progress rather than
        // skipped, so the caller can tell it apart from an active session.
        if (currentState is VerifyingState) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[SESSION_IN_PROGRESS] Trigger=$sourceType State=VERIFYING " +
                        "Result=ALREADY_IN_PROGRESS",
                    Verbose.LogLevel.WARNING,
                    Verbose.LogTag.SESSION)
            return@withLock ImmediateResult(AlreadyInProgressTrigger(request))
        }

        if(currentState is InitializingState) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[SESSION_INITIALIZING] Trigger=$sourceType State=INITIALIZING " +
                        "Result=ALREADY_IN_PROGRESS",
                    Verbose.LogLevel.WARNING,
                    Verbose.LogTag.SESSION)
            return@withLock ImmediateResult(AlreadyInProgressTrigger(request))

        }

        // A CrashedState is also answered as already in progress, so no new start is attempted
        // from it.
        if (currentState is CrashedState) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[SESSION_SERVICE_STARTING] Trigger=$sourceType State=SERVICE_STARTING " +
                        "Result=ALREADY_IN_PROGRESS",
                    Verbose.LogLevel.WARNING, Verbose.LogTag.SESSION, )
            return@withLock ImmediateResult(AlreadyInProgressTrigger(request))
        }

        // Check preconditions
        val preconditionError = checkPreconditions(request)
        // The preconditions report the first check that fails, as either a SkippedResult2 or a
        // FailureResult. Only one of the two reason fields in the log is non-null.
        if (preconditionError != null) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[SESSION_PRECONDITION_FAILED] Trigger=$sourceType " +
                        "SkipReason=${(preconditionError as? SkippedResult2)?.reason} " +
                        "FailureReason=${(preconditionError as? FailureResult)?.reason}",
                    Verbose.LogLevel.WARNING,
                    Verbose.LogTag.SESSION)
            return@withLock ImmediateResult(preconditionError)
        }

        // Extract app key
        val appKey = getAppKey2(request)
        // A missing key is a failure with INVALID_CONFIGURATION, not a skip. This happens before
        // any lifecycle slot is taken.
        if (appKey == null) {
            if (Verbose.verboseEnabled)
                logSafely("App key is missing or invalid", Verbose.LogLevel.ERROR, Verbose.LogTag.SESSION)

            return@withLock ImmediateResult(
                FailureResult(
                    reason = FailureReason.INVALID_CONFIGURATION,
                    message = "No app key provided",
                    exception = null,
                    trigger = request
                )
            )
        }

        // The id is a random UUID, a dash and the Int hash of the current time in milliseconds.
        // Long.hashCode folds the high and low 32 bits together, so the suffix can be negative.
        val sessionId = UUID.randomUUID().toString() + "-" + System.currentTimeMillis().hashCode()

        // Route BEFORE verification
        val lifecycleResult = lifecycle.startSession2(sessionId)
        if (Verbose.verboseEnabled && Verbose.debugEnabled)
            logSafely("[LIFECYCLE] startSession($sessionId) result: $lifecycleResult", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)

        // Only ProceedingState and QueuedState continue to verification. Every other routing
        // result returns an ImmediateResult, and an unknown subtype throws while stateMutex is
        // released by withLock.
        val isQueued = when(lifecycleResult) {
            is ProceedingState -> {
                false
            }
            is QueuedState -> {
                true
            }
            is StartingState -> {
                if (Verbose.verboseEnabled && Verbose.debugEnabled)
                    logSafely("[LIFECYCLE] Session already starting, skipping", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                // Another start has already taken the lifecycle slot for a session, so this
                // request is treated as in progress.
                return@withLock ImmediateResult(AlreadyInProgressTrigger(request))
            }

            is RunningState -> {
                if (Verbose.verboseEnabled && Verbose.debugEnabled)
                    logSafely("[LIFECYCLE] Session already running, skipping", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                // Unlike the Starting and Queued cases, a running session is reported as a skip
                // with SESSION_ALREADY_ACTIVE.
                return@withLock ImmediateResult(
                    SkippedResult2(
                        reason = SkipReason.SESSION_ALREADY_ACTIVE,
                        message = "Session is already running",
                        trigger = request,
                        activeSession = null
                    )
                )
            }
            is AlreadyQueuedState -> {
                if (Verbose.verboseEnabled && Verbose.debugEnabled)
                    logSafely("[LIFECYCLE] Session already queued, skipping", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)

                // Only one start is queued at a time. A second one is reported as in progress.
                return@withLock ImmediateResult(AlreadyInProgressTrigger(request))
            }


            is RejectedState -> {
                if (Verbose.verboseEnabled && Verbose.debugEnabled)
                    logSafely("[LIFECYCLE] Session start rejected: Cannot restart session being stopped",
                        Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)

                // The lifecycle refused the start because of an ongoing stop, so the request is
                // skipped with SESSION_START_REJECTED.
                return@withLock ImmediateResult(
                    SkippedResult2(
                    reason = SkipReason.SESSION_START_REJECTED,
                    message = "Cannot restart session being stopped",
                    trigger = request,
                    activeSession = null
                ))
            }
            else -> {
                throw NoWhenBranchMatchedException()
            }
        }

        // Queue if stopping
        if (isQueued) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[LIFECYCLE] Session $sessionId queued, deferring verification",
                    Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT)
        }

        // Queued starts defer context creation to verifyQueuedSession. There it is built from the
        // request after the wait for verifying state.
        val verificationContext =
            if (isQueued) {
                null
            } else {
                verificationFactory.create(request)
            }

        // Returning here releases stateMutex. The slow verification runs later, outside the lock,
        // driven by the caller.
        return@withLock VerifyAction(
            owner = request,
            sessionId = sessionId,
            appKey = appKey,
            verificationContext = verificationContext,
            label = sourceType,
            isQueued = isQueued
        )
    }



    /**
     * Create session context for verified user
     */
    fun createSessionContext(success: SettingsSuccess, localSessionId: String): SessionContext {
        // A session is online only with a backend id and no cache fallback. For example, id
        // present plus cacheFallback true gives an offline context; id null gives an offline
        // context regardless of the flag.
        val online = success.settings.sessionId != null && !success.verification.cacheFallback
        val rootDirectory = File(Closer.sessionRoot(true))
        // Each local session id gets its own folder under the session root. The result of mkdirs
        // is not checked.
        val outputDirectory = File(rootDirectory, localSessionId)
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs()
        }

        // A failure to build the video configuration does not stop the session: the context
        // carries a null videoConfig instead.
        val videoConfig = try {
            val quality = success.settings.videoQuality
            val config = VideoEncoder.Builder(
                context,
                VideoEncoder.Builder(16)
            ).createConfig(quality)
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[VIDEO_CONFIG_CREATE] Created VideoSessionConfig: $config", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)

            config
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[VIDEO_CONFIG_CREATE] Failed to create VideoSessionConfig, video recording may use fallback settings: ${e.message}",
                    Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)

            null
        }

        return if (!online) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[SESSION_CONTEXT_CREATE] Creating OFFLINE session context: local=$localSessionId, " +
                        "videoConfig=$videoConfig",
                    Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)

            // Every offline context gets NETWORK_ERROR as its reason, including one built because
            // of a cache fallback.
            SessionContext(
                    localSessionId = localSessionId,
                    backendSessionId = null,
                    verifiedSettings = success.settings,
                    sessionFolder = outputDirectory,
                    createdTime = System.currentTimeMillis(),
                    videoConfig = videoConfig,
                    offlineReason = OfflineReason.NETWORK_ERROR
                )
        } else {
            // online already required a non-null sessionId, so the !! holds here.
            val sessionId = success.settings.sessionId!!
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[SESSION_CONTEXT_CREATE] Creating ONLINE session context: local=$localSessionId " +
                        "backend=$sessionId, videoConfig=$videoConfig",
                    Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)

            SessionContext(
                    localSessionId = localSessionId,
                    backendSessionId = sessionId,
                    verifiedSettings = success.settings,
                    sessionFolder = outputDirectory,
                    createdTime = System.currentTimeMillis(),
                    videoConfig = videoConfig,
                    offlineReason = null
                )
        }
    }

    /**
     * Start session and verify in one flow.
     *
     * Combines startSession (preconditions + state transition) with verifySession (network call).
     */
    override suspend fun startAndVerify(request: StartRequest): Any {
        // Get verification action from startSession
        val action = when (val result = startSession3(request)) {
            is ImmediateResult -> return result.result
            is VerifyAction -> result
            else -> throw NoWhenBranchMatchedException()
        }

        // The ImmediateResult path has already returned. Here the stateMutex from startSession3 is
        // released, and verification runs outside it.
        return verifyQueuedSession(action)
    }

    fun checkPreconditions(request: StartRequest): BaseRequest? {
        val sourceType = when (request) {
            is ManualRecordingStart -> "Manual"
            is ForegroundResume -> "ForegroundResume"
            is DefaultSink -> "NewSession"
            is InternalValidation -> "Internal(validateAndStartVerification)"
            else -> throw NoWhenBranchMatchedException()
        }
        // Check if SDK was stopped
        val isStopped = stopState.isRecording
        if (Verbose.verboseEnabled && Verbose.debugEnabled)
            logSafely("[PRECONDITION_CHECK_STOPPED] Trigger=$sourceType " +
                    "IsStoppedManually=$isStopped",
                Verbose.LogLevel.INFO,
                Verbose.LogTag.SESSION)

        // When stopState.isRecording is true, only a DefaultSink request passes this check. For
        // example, a ForegroundResume returns MANUALLY_STOPPED while a DefaultSink logs the bypass
        // and continues.
        if (isStopped) {
            // Only an explicit new-session request may start a session while the SDK is stopped.
            val isExplicitNewSessionRequest = request is DefaultSink

            if (!isExplicitNewSessionRequest) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled)
                    logSafely("[PRECONDITION_FAILED_STOPPED] Trigger=$sourceType Reason=MANUALLY_STOPPED " +
                            "Result=SKIPPED",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.SESSION)

                return SkippedResult2(
                    reason = SkipReason.MANUALLY_STOPPED,
                    message = "SDK has been manually stopped",
                    trigger = request,
                    activeSession = null
                )
            } else {
                if (Verbose.verboseEnabled && Verbose.debugEnabled)
                    logSafely("[PRECONDITION_BYPASS_STOPPED] Trigger=$sourceType Reason=EXPLICIT_NEW_SESSION " +
                            "Result=CONTINUE",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.SESSION)
            }
        }

        // Check opt-out
        val prefs = context.getSharedPreferences(
            "UXCamPreferences",
            Context.MODE_PRIVATE)
        // The value is read from the same preferences file in which onVerificationFailed stores
        // the killed key. A missing entry counts as not opted out.
        val hasOptedOut = prefs?.getBoolean("opt_out", false) == true
        if (Verbose.verboseEnabled && Verbose.debugEnabled)
            logSafely("[PRECONDITION_CHECK_OPTOUT] Trigger=$sourceType " +
                    "HasOptedOut=$hasOptedOut",
                Verbose.LogLevel.INFO,
                Verbose.LogTag.SESSION)

        // Opt-out is the only precondition reported as a FailureResult. The other checks return
        // SkippedResult2.
        if (hasOptedOut) {
            if (Verbose.verboseEnabled)
                logSafely("User has opted out of tracking", Verbose.LogLevel.ERROR, Verbose.LogTag.SESSION)

            return FailureResult(
                reason = FailureReason.USER_OPTED_OUT,
                message = "User has opted out",
                exception = null,
                trigger = request
            )
        }

        // Check multi-session status (only for foreground resume)
        if (request is ForegroundResume) {
            val multiSessionStatus = configStore.getConfig().multiSessionRecordStatus
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[PRECONDITION_CHECK_MULTISESSION] Trigger=$sourceType " +
                        "MultiSessionStatus=$multiSessionStatus",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION)

            // Only ForegroundResume requests require ENABLED. Manual, DefaultSink and internal
            // starts skip this check entirely.
            if (multiSessionStatus != com.uxcam.datamodel.UXConfig.MultiSessionRecordStatus.ENABLED) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled)
                    logSafely("[PRECONDITION_FAILED_MULTISESSION] Trigger=$sourceType " +
                            "MultiSessionStatus=$multiSessionStatus " +
                            "Reason=MULTI_SESSION_DISABLED Result=SKIPPED",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.SESSION)

                return SkippedResult2(
                    reason = SkipReason.MULTI_SESSION_DISABLED,
                    message = "Multi-session recording is disabled",
                    trigger = request,
                    activeSession = null
                )
            }
        }

        // Check app key status (killed = invalid)
        val lifecycleState = lifecycle.stateFlow.value
        // The killed key is detected here from the lifecycle state only. The killed_app_key
        // preference written by onVerificationFailed is not read in this method.
        val isAppKeyKilled = lifecycleState is FailedResult &&
                lifecycleState.reason == ErrorCode.INVALID_APP_KEY
        if (Verbose.verboseEnabled && Verbose.debugEnabled)
            logSafely("[PRECONDITION_CHECK_APPKEY] Trigger=$sourceType " +
                    "LifecycleState=$lifecycleState IsAppKeyKilled=$isAppKeyKilled",
                Verbose.LogLevel.INFO,
                Verbose.LogTag.SESSION)

        if (isAppKeyKilled) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely("[PRECONDITION_FAILED_APPKEY] Trigger=$sourceType Reason=APP_KEY_KILLED " +
                        "Result=SKIPPED",
                    Verbose.LogLevel.WARNING,
                    Verbose.LogTag.SESSION)

            return SkippedResult2(
                reason = SkipReason.APP_KEY_KILLED,
                message = "App key is killed",
                trigger = request,
                activeSession = null
            )
        }

        if (Verbose.verboseEnabled && Verbose.debugEnabled)
            logSafely("[PRECONDITION_PASSED] Trigger=$sourceType AllChecksPass=true",
                Verbose.LogLevel.INFO,
                Verbose.LogTag.SESSION)

        // null means every check passed. The checks run in a fixed order (stopped, opt-out,
        // multi-session, killed key), and the first one that fails decides the result.
        return null
    }

    /**
     * Log and return FailureResult for unexpected errors
     *
     */
     suspend fun onVerificationError(trigger: StartRequest, sessionId: String, error: Exception): FailureResult {
        // Unlike onVerificationFailed, an unexpected error is always recorded with
        // VERIFICATION_FAILED, so the app key is not treated as killed afterwards.
        lifecycle.transitionToFailed(sessionId, ErrorCode.VERIFICATION_FAILED, error.message)

        // The message is prefixed and the original exception is kept, so callers can inspect the
        // cause.
        return FailureResult(
            reason = FailureReason.UNKNOWN,
            message = "Unexpected error: ${error.message}",
            exception = error,
            trigger = trigger
        )
    }

    suspend fun enqueueSession(sessionContext: SessionContext) {
        val localId = sessionContext.localSessionId
        queueMutex.withLock {
            // An id that is already in the set returns without dispatching, so repeated calls for
            // the same local session have no further effect.
            if (queuedSessions.contains(localId))
                return@withLock

            dispatcher.dispatch(sessionContext)
            // The id is added only after dispatch returns. If dispatch throws, the id stays absent
            // and a later call tries again.
            queuedSessions.add(localId)
        }
    }


    /**
     * A manual start takes its key from its own configuration. Every other trigger uses the stored
     * config's key, which a manual start only updates after successful verification.
     */
    fun getAppKey2(request: StartRequest): String? {
        return when (request) {
            is ManualRecordingStart -> request.configuration.appKey
            is ForegroundResume -> configStore.getConfig().appKey
            is DefaultSink -> configStore.getConfig().appKey
            is InternalValidation -> configStore.getConfig().appKey
            else -> throw NoWhenBranchMatchedException()
        }
    }

    // Logging must never break the session flow
    private fun logSafely(message: String, level: Verbose.LogLevel, tag: Verbose.LogTag) {
        // Only Exception is caught, and it is printed. A failing logger therefore does not abort
        // the session flow that called it.
        try {
            Verbose.logInternal(message, level, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
