package app.session5

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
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

    /** The holder callers read the current state through: this manager. */
    val stateHolder: SessionLifecycleManager get() = this

    fun current(): SessionKey = mutableState.value

    /**
     * Counts the sessions that reached verification.
     */
    val epoch = AtomicLong(0L)
    private var pendingSessionId: String? = null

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
            moveTo(ActiveState(localSessionId))
        }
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
     * A start whose activity phase was superseded never became active: it fails.
     */
    @Synchronized
    fun failStuckServiceStart(sessionId: String) {
        val current = mutableState.value
        if (current !is ActiveState && current.sessionId() == sessionId) {
            moveTo(FailedResult(ErrorCode.INTERNAL_ERROR, "Session start did not complete"))
        }
    }
}
