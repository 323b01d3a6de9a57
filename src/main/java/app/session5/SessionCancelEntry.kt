/*
 * Holds one cancel record: a state, a coroutine Mutex, an IDLE-initialized state flow and an
 * optional completion time in milliseconds.
 */
package app.session5

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.flow.MutableStateFlow

data class SessionCancelEntry(
        val state: CancelState = CancelState.IDLE,
        val mutex: Mutex = Mutex(),
        val stateFlow: MutableStateFlow<CancelState> = MutableStateFlow(CancelState.IDLE),
        val completedAtMs: Long? = null
)
