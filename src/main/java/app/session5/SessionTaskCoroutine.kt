package app.session5

// Runs the lifecycle manager's handler for the given app-state event and returns its transition.
internal suspend fun runTimeEvent(lifecycle: SessionLifecycleManager, session: AppStateEvent) =
    lifecycle.dispatch(session)
