package app.session5

import app.sync.SessionLock
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * New entries start IDLE in both fields with no completion time.
 */
data class SessionCancelEntry(
        val state: CancelState = CancelState.IDLE,
        val mutex: SessionLock = SessionLock(),
        val stateFlow: MutableStateFlow<CancelState> = MutableStateFlow(CancelState.IDLE),
        val completedAtMs: Long? = null
)
