package app.session5

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * The session lifecycle state machine: Idle -> Verifying -> Active -> Stopping, or Failed. A start
 * that arrives while a session stops is kept as the one pending start and proceeds on
 * processPending.
 */
class SessionLifecycleManager(private val eventStore: LifecycleEventStore) {

    companion object {
        @JvmField
        @Volatile
        var instance: SessionLifecycleManager? = null
    }

    private val mutableState = MutableStateFlow<SessionKey>(IdleState.INSTANCE)
    val stateFlow: StateFlow<SessionKey> = mutableState
    val state: StateFlow<SessionKey> get() = stateFlow
    val stateView: StateFlow<SessionKey> get() = stateFlow

    /** The short break in progress (backgroundAtMs 0: none); configuredDelayMs comes from [timing].delay. */
    @Volatile
    var shortBreak = ShortBreakState()
    private val breakTimer = Executors.newSingleThreadScheduledExecutor()
    private var breakExpiry: ScheduledFuture<*>? = null

    /** The holder callers read the current state through: this manager. */
    val stateHolder: SessionLifecycleManager get() = this

    fun current(): SessionKey = mutableState.value

    /** The app key of the configuration sessions start with. */
    fun sessionKey(): Lazy<String?> = lazyOf(App.getInstance().getConfigHolder().getConfig().appKey)

    /** The current session as a reference, through [value]. */
    val sessionSource: SessionLifecycleManager get() = this

    /** The current session's reference; null when no session has an id. */
    fun value(): SessionRef? {
        val current = mutableState.value
        val id = current.sessionId() ?: return null
        return SessionRef(id, activeSession?.takeIf { it.localSessionId == id }?.backendSessionId, current, null)
    }

    /**
     * Counts the sessions that reached verification.
     */
    val epoch = AtomicLong(0L)
    private var pendingSessionId: String? = null

    /**
     * Guards [timing]; the clock runs while a session is active and [sessionSnapshot] holds its start.
     */
    val lock = Any()
    val timing = SessionClock()
    @Volatile
    var sessionSnapshot: TimestampSample? = null
    @Volatile
    var activeSession: SessionContext? = null

    private fun moveTo(next: SessionKey) {
        mutableState.value = next
        eventStore.transitions.add(LifecycleTransition(next, ArrayList(), epoch.get()))
    }

    @Synchronized
    fun startSession2(sessionId: String): SessionState {
        return when (val current = mutableState.value) {
            is IdleState, is FailedResult -> {
                epoch.incrementAndGet()
                moveTo(VerifyingState(sessionId))
                ProceedingState.INSTANCE
            }
            is ActiveState -> RunningState
            is StoppingState -> {
                if (pendingSessionId != null) {
                    AlreadyQueuedState
                } else {
                    pendingSessionId = sessionId
                    QueuedState
                }
            }
            else -> StartingState
        }
    }

    /**
     * Drops the pending start of this id, if it is still the pending one.
     */
    @Synchronized
    fun consumePendingSession(sessionId: String) {
        if (pendingSessionId == sessionId) {
            pendingSessionId = null
        }
    }

    /**
     * Starts the pending session once the lifecycle is idle again.
     */
    @Synchronized
    fun processPending() {
        val pending = pendingSessionId ?: return
        if (mutableState.value is IdleState) {
            pendingSessionId = null
            epoch.incrementAndGet()
            moveTo(VerifyingState(pending))
        }
    }

    /**
     * A running session goes to Stopping; a start that has not reached Active gives its slot back.
     */
    @Synchronized
    fun stopSession(reason: StopReason) {
        when (val current = mutableState.value) {
            is ActiveState -> moveTo(StoppingState(current.localSessionId, reason))
            is VerifyingState -> moveTo(IdleState.INSTANCE)
            else -> Unit
        }
    }

    /**
     * Verification succeeded for the session being verified: it becomes the active session.
     */
    @Synchronized
    fun onVerificationCompleted(localSessionId: String) {
        val current = mutableState.value
        if (current is VerifyingState && current.localSessionId == localSessionId) {
            sessionSnapshot = synchronized(lock) { timing.startSession(SystemClock.elapsedRealtime(), localSessionId) }
            moveTo(ActiveState(localSessionId))
        }
    }

    @Synchronized
    fun onVerificationCompleted(session: SessionContext) {
        val current = mutableState.value
        if (current is VerifyingState && current.localSessionId == session.localSessionId) activeSession = session
        onVerificationCompleted(session.localSessionId)
    }

    /**
     * A running session goes to Stopping and is answered with its context (Stopping); a start not
     * yet active gives its slot back (StoppingStatus); otherwise AlreadyStopping.
     */
    @Synchronized
    fun stopSession2(reason: StopReason): SessionStatus {
        return when (val current = mutableState.value) {
            is ActiveState -> {
                moveTo(StoppingState(current.localSessionId, reason))
                val session = activeSession
                if (session != null && session.localSessionId == current.localSessionId) Stopping(session)
                else StoppingStatus(current.localSessionId)
            }
            is VerifyingState -> {
                moveTo(IdleState.INSTANCE)
                StoppingStatus(current.localSessionId)
            }
            else -> AlreadyStoppingState.INSTANCE
        }
    }

    /** The context of the active session (its backend id), or null. */
    fun getSessionSummary(): SessionContext? = activeSession

    /**
     * How a cancel of this lifecycle's own session proceeds: a start still verifying is cancelled
     * before its service runs, an active session is stopped, a stopping one joins that stop.
     */
    @Synchronized
    fun resolveCancelPlan(sessionId: String, reasonCode: Int): SessionIdentifier {
        val session = activeSession
        return when (mutableState.value) {
            is VerifyingState -> SessionIdentifier.PreServiceSession(sessionId, true, null)
            is ActiveState -> if (session != null && session.localSessionId == sessionId) {
                // The cancel stops the session: it is stopping from here, as a stop request leaves it.
                moveTo(StoppingState(sessionId, StopReason.CANCELLED))
                SessionIdentifier.ActiveSession(sessionId, session.backendSessionId, session)
            } else SessionIdentifier.PreServiceSession(sessionId, false, null)
            is StoppingState -> JoinExistingStop(sessionId, session?.backendSessionId)
            else -> NoOpNotFound(sessionId)
        }
    }

    /**
     * A cancelled start gives its slot back; a queued start then proceeds. Returns its id.
     */
    @Synchronized
    fun onCancelComplete(localSessionId: String): String? {
        val current = mutableState.value
        if (current is VerifyingState && current.localSessionId == localSessionId) moveTo(IdleState.INSTANCE)
        val pending = pendingSessionId
        processPending()
        return if (pending != null && pendingSessionId == null) pending else null
    }

    /**
     * The stop finished: the lifecycle is idle again and a queued start proceeds; returns its id.
     */
    @Synchronized
    fun stopCompleted2(): String? {
        if (mutableState.value is StoppingState) moveTo(IdleState.INSTANCE)
        activeSession = null
        sessionSnapshot = null
        synchronized(lock) { timing.active = false }
        val pending = pendingSessionId
        processPending()
        return if (pending != null && pendingSessionId == null) pending else null
    }

    /**
     * Fails the lifecycle only while it still belongs to this session.
     */
    @Synchronized
    fun transitionToFailed(sessionId: String, reason: ErrorCode, message: String?) {
        if (mutableState.value.sessionId() == sessionId) {
            moveTo(FailedResult(reason, message))
        }
    }

    @Synchronized
    fun transitionToFailed(reason: ErrorCode, message: String?) {
        moveTo(FailedResult(reason, message))
    }

    /**
     * A start goes on only while this session is still the active one (not stopped or replaced).
     */
    @Synchronized
    fun shouldProceed(sessionId: String): Boolean {
        val current = mutableState.value
        return current is ActiveState && current.localSessionId == sessionId
    }

    /** Serializes the suspending lifecycle calls below. */
    private val mutex = Mutex()

    suspend fun shouldProceed2(sessionId: String): Boolean = mutex.withLock { shouldProceed(sessionId) }

    suspend fun resolveSessionAction(sessionId: String, reasonCode: Int): SessionIdentifier =
        mutex.withLock { resolveCancelPlan(sessionId, reasonCode) }

    suspend fun cancelCompleted2(sessionId: String): String? = mutex.withLock { onCancelComplete(sessionId) }

    /** The verified session becomes active; answers its lease, or null when it did not. */
    suspend fun requestServiceStart(session: SessionContext): StartLease? = mutex.withLock {
        onVerificationCompleted(session)
        if (shouldProceed(session.localSessionId)) StartLease(epoch.get(), session.localSessionId) else null
    }

    /** True while the lease's start is still the current active session. */
    suspend fun ackServiceStarted(lease: StartLease): Boolean =
        mutex.withLock { lease.epoch == epoch.get() && shouldProceed(lease.localSessionId) }

    suspend fun verificationFailed(sessionId: String, reason: ErrorCode, message: String?) =
        mutex.withLock { transitionToFailed(sessionId, reason, message) }

    suspend fun transitionToFailed(sessionId: String, reason: ErrorCode) =
        mutex.withLock { transitionToFailed(sessionId, reason, null) }

    /**
     * A start whose activity phase was superseded never became active: it fails.
     */
    @Synchronized
    fun failStuckServiceStart(sessionId: String) {
        val current = mutableState.value
        if (current !is ActiveState && current.sessionId() == sessionId) {
            moveTo(FailedResult(ErrorCode.INTERNAL_ERROR, "Session start did not complete"))
        }
    }

    /**
     * Applies an app state event and answers the effects to run: in the background an active
     * session either gets its short break or is stopped; back in the foreground within the break it
     * goes on, after the break it is stopped and restarted, and with no session one is restarted.
     */
    @Synchronized
    internal fun dispatch(event: Any): LifecycleTransition {
        val effects = ArrayList<Any>()
        val current = mutableState.value
        val delay = timing.delay
        if (event is AppMovedToBackground && current is ActiveState) {
            if (delay > 0L) {
                shortBreak = ShortBreakState(delay, delay, event.timestampMs, false, false)
                synchronized(lock) { timing.pauseStart = timing.realtimeProvider() }
                effects.add(ShortBreakUpdate(true))
            } else {
                effects.add(SessionStopMarker(false))
            }
        } else if (event is AppMovedToForeground) {
            val breakState = shortBreak
            breakExpiry?.cancel(false)
            breakExpiry = null
            shortBreak = ShortBreakState()
            if (current is ActiveState && breakState.backgroundAtMs > 0L) {
                val away = event.timestampMs - breakState.backgroundAtMs
                effects.add(ShortBreakUpdate(false))
                if (!breakState.backgroundStopped && away <= breakState.armedDelayMs) {
                    effects.add(SessionTimingUpdate(breakState.configuredDelayMs, away))
                } else {
                    effects.add(SessionStopMarker(false))
                    effects.add(event)
                }
            } else if (current !is ActiveState) {
                effects.add(event)
            }
        }
        val transition = LifecycleTransition(current, effects, epoch.get())
        eventStore.transitions.add(transition)
        return transition
    }

    /** Stops the session once the short break runs out while the app is still in the background. */
    @Synchronized
    fun scheduleStop() {
        val breakState = shortBreak
        if (breakState.backgroundAtMs <= 0L) return
        breakExpiry?.cancel(false)
        breakExpiry = breakTimer.schedule({
            synchronized(this) {
                if (shortBreak.backgroundAtMs != breakState.backgroundAtMs) return@schedule
                shortBreak = ShortBreakState.copy(shortBreak, 0L, 0L, true, false, 23)
            }
            sessionStopScope.launch { App.getInstance().sessionManager.sessionStopper.value.stop(false, false) {} }
        }, breakState.armedDelayMs, TimeUnit.MILLISECONDS)
    }

    /** Ends a pause: the time away is left out of the session time. */
    fun markActiveTime(backgroundDuration: Long) {
        synchronized(lock) {
            if (backgroundDuration > 0L) timing.accumulatedPause += backgroundDuration
            timing.pauseStart = 0L
        }
    }
}
