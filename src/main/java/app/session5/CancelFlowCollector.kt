package app.session5

/**
 * Stops the session as CANCELLED first, then reports the stop as completed.
 */
private suspend fun StartSessionDelegate.cancelFlow() {
    sessionLifecycle.stopSession(JobState.CANCELLED)
    sessionLifecycle.stopCompleted()
}
