package app.session5

// Runs the lifecycle manager's time-event handler for the given session request and returns its result.
internal suspend fun runTimeEvent(lifecycle: SessionLifecycleManager, session: SessionRequest) =
    lifecycle.handleTimeEvent(session)
