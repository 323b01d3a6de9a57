package app.session5

/**
 * Returns whether the recording state is paused, idle, or crashed
 * while no session is active.
 */
class LifecycleReadinessCheck : () -> Boolean {
    override fun invoke(): Boolean {
        val holder = ServiceContainer.instance.repositoryHolder
        val sm = ServiceContainer.instance.sessionLifecycleManager.stateFlow.value
        // A crashed state counts as ready only when no session is active.
        return sm is PausedState || sm is IdleState || (sm is CrashedState && !holder.active)
    }
}
