/*
 * Suspends while collecting the owner's lifecycle state flow, taking each state with
 * collectLatest.
 */
package app.session5

import kotlinx.coroutines.flow.collectLatest

/**
 * Collects the lifecycle state flow
 */
internal class StateFlowCollector(private val owner: SessionManager3) {

    suspend fun collectState() {
        owner.lifecycle.stateView.collectLatest {
        }
    }
}
