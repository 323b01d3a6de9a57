/*
 * Stops recording sessions and lets other callers wait for a stop that is already running.
 * requestStop reads the lifecycle state while holding stateMutex and uses prepareStop to turn that
 * state into one of three commands: Execute, SessionJoined or SkipEvent. The mutex is released
 * before the command is acted on. performStop runs the stop plan through the SessionCoordinator on
 * Dispatchers.Default. It then locks the mutex again to move the lifecycle controller to completed
 * or failed, complete the session's deferred in stopJobs and drain its pendingCallbacks. awaitStop
 * lets other callers suspend on that same deferred.
 */
package app.session5

import android.app.Application
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.sync.Mutex
import com.uxcam.screenaction.log.Verbose
import app.session2.SessionCoordinator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * stateMutex must be the same mutex that other users of lifecycleController hold, because every
 * state read and transition here happens while holding it.
 */
class SessionStopper(
    val context: Application,
    val stateMutex: Mutex,
    val lifecycleController: SessionLifecycleManager
) {
    /**
     * Reuses the coordinator kept on the App instance, or builds one from the app's screenshot,
     * session and event repositories and stores it there, so later instances share it.
     */
    val sessionStore: SessionCoordinator = App.getInstance().let { app ->
        app.gestureRecognizerHolder ?: run {
            val created = SessionCoordinator(
                app.getScreenshotRepository(),
                app.getSessionRepository(),
                app.getEventRelay()
            )
            app.gestureRecognizerHolder = created
            created
        }
    }

    /**
     * Coordinator stop work runs on this dispatcher, away from the caller's context.
     */
    val stopDispatcher = Dispatchers.Default
    /**
     * Holds the callbacks that are waiting for a stop, keyed by local session id. takeCallbacks
     * removes a whole list at once, so each registered callback is delivered at most once.
     */
    val pendingCallbacks = ConcurrentHashMap<String, CopyOnWriteArrayList<BooleanEventListener>>()
    /**
     * Holds one deferred per local session id for the stop in progress. performStop's finally
     * removes the entry, so a later getStopJob for the same id creates a fresh, incomplete
     * deferred.
     */
    val stopJobs = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    /**
     * Returns the result of the stop for localSessionId, or for the session that is currently
     * stopping when localSessionId is null, suspending until that stop completes.
     */
    suspend fun awaitStop(localSessionId: String?): Boolean {
        stateMutex.lock()
        val job: CompletableDeferred<Boolean>? = try {
            val state = lifecycleController.stateFlow.value
            // If no id is given and the state is not StoppingState, sessionId is null and the
            // answer comes from the state alone.
            val sessionId = localSessionId ?: (state as? StoppingState)?.localSessionId
            if (sessionId == null) {
                null
            } else if (state is StoppingState && state.localSessionId == sessionId) {
                getStopJob(sessionId)
            } else {
                // In any other state, only an existing job is used; if there is none the result
                // falls back to the state check below.
                stopJobs[sessionId]
            }
        } finally {
            stateMutex.unlock()
        }
        if (job == null) {
            // With no job to wait on, the result is taken from the state alone: true unless it is
            // a failed state.
            return lifecycleController.stateFlow.value !is FailedResult
        }
        // Awaiting happens after the unlock, because performStop needs stateMutex to complete the
        // job.
        return job.await()
    }

    /**
     * Runs a plan that requestStop produced and returns whether the stop succeeded. It always
     * completes the session's job and delivers its pending callbacks, on success and on failure
     * alike.
     */
    suspend fun performStop(localSessionId: String, stopPlan: Describable): Boolean {
        val isRollback = stopPlan is RollbackServiceStart
        // Both flags are false for any plan that is not a StopService; they are only used for
        // logging.
        val isManual = (stopPlan as? StopService)?.isManual == true
        val skipUpload = (stopPlan as? StopService)?.skipUpload == true

        // This start log needs both verbose and debug enabled, and an exception thrown by the
        // logger is only printed.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[SESSION_STOPPING] State=ACTIVE Stopping=true IsManual=$isManual SkipUpload=$skipUpload TriggeringUpload=${!skipUpload}",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        try {
            // Starts as true and is changed only by the listener below. A plan such as
            // CancelVerification or NoOpSession calls nothing in the when, so it leaves the value
            // true.
            var stopSucceeded = true
            withContext(stopDispatcher) {
                // Stop work for the plan runs here on the stop dispatcher; the coordinator reports
                // whether it succeeded.
                val publisher = BooleanEventListener { _, succeeded -> stopSucceeded = succeeded }
                // A non-empty crash log is passed along and also sets the crashed flag. A null log
                // becomes an empty string with the flag false.
                when (stopPlan) {
                    is StopService -> sessionStore.stopService(stopPlan.sessionContext, stopPlan.crashLog ?: "", !stopPlan.crashLog.isNullOrEmpty(), stopPlan.skipUpload, publisher, SessionLookup().invoke(localSessionId))
                    is RollbackServiceStart -> sessionStore.rollbackStaleService(stopPlan.session, publisher)
                }
            }
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[SESSION_STOPPED] State=STOPPED SessionEnded=true",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // A rollback changes no lifecycle state, so it completes the job and notifies callers
            // without calling stateMutex.lock().
            if (isRollback) {
                // Completing the deferred releases every awaitStop caller; a second complete on
                // the same deferred has no effect.
                getStopJob(localSessionId).complete(stopSucceeded)
                takeCallbacks(localSessionId).forEach { cb ->
                    cb.onStateChanged(localSessionId, stopSucceeded)
                }
                return stopSucceeded
            }
            // Receives the id that stopCompleted2 returns, if any; it is used only in the log
            // below.
            var pendingSessionId: String? = null
            stateMutex.lock()
            // The lifecycle transition, completing the job and removing the callbacks happen
            // between stateMutex.lock() and e(null), so awaitStop never sees a stopping state without
            // a matching job.
            val callbacks = try {
                // The controller leaves the stopping state here; any queued session it reports is
                // logged afterwards.
                pendingSessionId = lifecycleController.stopCompleted2()
                getStopJob(localSessionId).complete(stopSucceeded)
                takeCallbacks(localSessionId)
            } finally {
                stateMutex.unlock()
            }
            // Callbacks run after the lock is released.
            callbacks.forEach { cb ->
                cb.onStateChanged(localSessionId, stopSucceeded)
            }
            if (pendingSessionId != null && Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[SESSION_PENDING_START] Starting queued session: $pendingSessionId",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return stopSucceeded
        } catch (e: Exception) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[SESSION_STOP_ERROR] Error=${e.javaClass.simpleName} Message=${e.message} Stack=${a.a_2.U(e)}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.SESSION
                    )
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            // A failed rollback reports false to waiters and callbacks but leaves the lifecycle
            // state untouched, for the same reason as the success path.
            if (isRollback) {
                getStopJob(localSessionId).complete(false)
                takeCallbacks(localSessionId).forEach { cb ->
                    cb.onStateChanged(localSessionId, false)
                }
                return false
            }
            stateMutex.lock()
            val callbacks = try {
                // Any other failure moves the controller to a failed state with INTERNAL_ERROR.
                // That state is also what awaitStop returns false for when it finds no job.
                lifecycleController.transitionToFailed(ErrorCode.INTERNAL_ERROR, e.message)
                getStopJob(localSessionId).complete(false)
                takeCallbacks(localSessionId)
            } finally {
                stateMutex.unlock()
            }
            callbacks.forEach { cb ->
                cb.onStateChanged(localSessionId, false)
            }
            return false
        } finally {
            // Runs on every exit path, including the early rollback returns, so stopJobs never
            // keeps a finished job.
            stopJobs.remove(localSessionId)
        }
    }

    /**
     * Maps the current lifecycle state to a command and performs any state transition while the
     * caller still holds stateMutex.
     */
    suspend fun prepareStop(
        localSessionId: String,
        state: SessionKey,
        isManual: Boolean,
        crashLog: String,
        skipUpload: Boolean,
        callback: BooleanEventListener?
    ): SessionCommand {
        return when (state) {
            is ActiveState -> {
                // Crash has the highest priority, then skipped upload, then manual. For example, a
                // non-empty crashLog with isManual true gives CRASH.
                val stopReason = when {
                    crashLog.isNotEmpty() -> JobState.CRASH
                    skipUpload -> JobState.CANCELLED
                    isManual -> JobState.MANUAL
                    else -> JobState.BACKGROUND
                }
                val status = lifecycleController.stopSession2(stopReason)
                // Any status other than Stopping or StoppingStatus means the controller refused
                // the stop, so the command becomes a SkipEvent.
                if (status !is Stopping && status !is StoppingStatus) {
                    logStopSkip(lifecycleController.stateFlow.value, "AlreadyStopping")
                    return SkipEvent(localSessionId)
                }
                // The callback is registered before the plan is returned, so performStop's
                // takeCallbacks delivers it.
                registerCallback(localSessionId, callback)
                val stopPlan = when (status) {
                    is Stopping -> StopService(status.session, isManual, crashLog, skipUpload)
                    is StoppingStatus -> CancelVerification(status.localSessionId)
                    else -> NoOpSession(localSessionId)
                }
                Execute(localSessionId, stopPlan)
            }
            is StoppingState -> {
                // Joining registers the callback under the session that is already stopping; the
                // stopper that is running delivers it when it finishes.
                registerCallback(localSessionId, callback)
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SESSION_STOP_JOIN] Joining in-flight stop for $localSessionId",
                            Verbose.LogLevel.INFO,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Only a join with a crash log waits for the in-flight result. Other joins make
                // requestStop return false at once, while their callback still fires later.
                SessionJoined(localSessionId, crashLog.isNotEmpty())
            }
            is VerifyingState -> {
                // In this state isManual does not affect the stop reason: skipUpload true gives
                // CANCELLED, and anything else gives BACKGROUND.
                val stopReason = if (skipUpload) JobState.CANCELLED else JobState.BACKGROUND
                val status = lifecycleController.stopSession2(stopReason)
                if (status !is Stopping && status !is StoppingStatus) {
                    logStopSkip(lifecycleController.stateFlow.value, "AlreadyStopping")
                    return SkipEvent(localSessionId)
                }
                // The session id may only be known once the controller has transitioned.
                val effectiveLocalSessionId = when (status) {
                    is Stopping -> status.session.localSessionId
                    is StoppingStatus -> status.localSessionId
                    else -> null
                } ?: localSessionId
                // The callback and the Execute command use the id that the controller reported, so
                // they match the key under which performStop completes the job.
                registerCallback(effectiveLocalSessionId, callback)
                val stopPlan = when (status) {
                    is Stopping -> StopService(status.session, isManual, crashLog, skipUpload)
                    is StoppingStatus -> CancelVerification(status.localSessionId)
                    else -> NoOpSession(localSessionId)
                }
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SESSION_STOP_PRE_SERVICE] State=$state Transitioned=Stopping Plan=${stopPlan::class.simpleName}",
                            Verbose.LogLevel.INFO,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Execute(effectiveLocalSessionId, stopPlan)
            }
            else -> {
                // Nothing is stopping or active, so the callback is registered only so that
                // requestStop's SkipEvent branch can deliver false to it.
                registerCallback(localSessionId, callback)
                logStopSkip(state, "AlreadyStopped")
                SkipEvent(localSessionId)
            }
        }
    }

    /**
     * Entry point for every stop. When a target is given whose id differs from the current
     * session, that target is rolled back instead of stopping the current session. For example,
     * with target "a" and current session "b", the result is Execute("a", RollbackServiceStart).
     */
    suspend fun requestStop(
        target: SessionContext?,
        isManual: Boolean,
        crashDetected: String,
        skipUpload: Boolean,
        callback: BooleanEventListener?
    ): Boolean {
        stateMutex.lock()
        val result = try {
            val state = lifecycleController.stateFlow.value
            if (target != null) {
                val targetId = target.localSessionId
                val currentId = state.sessionId()
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SESSION_STOP_REQUEST] Target=$targetId Current=$currentId LifecycleState=$state IsManual=$isManual IsCrashed=${crashDetected.isNotEmpty()} SkipUpload=$skipUpload",
                            Verbose.LogLevel.INFO,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // A null currentId also differs from a non-null targetId, so an idle state with a
                // target leads to a rollback.
                if (currentId != targetId) {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[SESSION_STOP_ROLLBACK] Target=$targetId Current=$currentId — stale session rollback",
                                Verbose.LogLevel.INFO,
                                Verbose.LogTag.SESSION
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    registerCallback(targetId, callback)
                    Execute(targetId, RollbackServiceStart(target))
                } else {
                    prepareStop(targetId, state, isManual, crashDetected, skipUpload, callback)
                }
            } else {
                // With no current session the id is empty, and registerCallback then fires the
                // callback with false at once.
                val localSessionId = lifecycleController.stateFlow.value.sessionId() ?: ""
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SESSION_STOP_REQUEST] LifecycleState=$state IsManual=$isManual IsCrashed=${crashDetected.isNotEmpty()} SkipUpload=$skipUpload",
                            Verbose.LogLevel.INFO,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                prepareStop(localSessionId, state, isManual, crashDetected, skipUpload, callback)
            }
        } finally {
            stateMutex.unlock()
        }
        // The result is acted on only after stateMutex.unlock() has run, because performStop and
        // awaitStop call stateMutex.lock() themselves.
        return when (result) {
            is Execute -> performStop(result.localSessionId, result.stopPlan)
            is SessionJoined -> {
                // A join that does not wait returns false, even though the stop that is running
                // may still succeed.
                if (result.awaitCompletion) {
                    awaitStop(result.localSessionId)
                } else {
                    false
                }
            }
            is SkipEvent -> {
                // Registered callbacks for a skipped stop receive false.
                takeCallbacks(result.localSessionId).forEach { cb ->
                    cb.onStateChanged(result.localSessionId, false)
                }
                false
            }
        }
    }

    /**
     * A stop of the current session (no target, no crash log); [onComplete] runs once it returns.
     */
    suspend fun stop(isManual: Boolean, skipUpload: Boolean, onComplete: () -> Unit): Boolean =
        requestStop(null, isManual, "", skipUpload, null).also { onComplete() }

    /**
     * Removes and returns every callback for the id; a second call before any new registration
     * returns an empty list. An empty id never has an entry.
     */
    fun takeCallbacks(localSessionId: String): List<BooleanEventListener> {
        if (localSessionId.isEmpty()) return emptyList()
        return pendingCallbacks.remove(localSessionId) ?: emptyList()
    }

    /**
     * Wraps the callback in a ScheduledCallback with a Handler on the main looper and either
     * stores it for the session or, for an empty id, reports false right away.
     */
    fun registerCallback(localSessionId: String, callback: BooleanEventListener?) {
        if (callback == null) return
        val handler = Handler(Looper.getMainLooper())
        val scheduled = ScheduledCallback(handler, callback)

        if (localSessionId.isEmpty()) {
            scheduled.onStateChanged("", false)
            return
        }
        // Kotlin's getOrPut on a ConcurrentMap does not replace a list that another thread has
        // already inserted, so concurrent registrations end up in the same list.
        pendingCallbacks.getOrPut(localSessionId) { CopyOnWriteArrayList() }.add(scheduled)
    }

    /**
     * Records why a stop request did nothing, as a warning that needs only verbose enabled.
     */
    fun logStopSkip(state: SessionKey, reason: String) {
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "[SESSION_STOP_SKIP] State=$state Reason=$reason Result=false",
                    Verbose.LogLevel.WARNING,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns the shared deferred for the id, creating it on first use; concurrent callers receive
     * the same instance.
     */
    fun getStopJob(localSessionId: String): CompletableDeferred<Boolean> {
        return stopJobs.getOrPut(localSessionId) { CompletableDeferred() }
    }
}
