/*
 * Stops the session lifecycle as CANCELLED, then calls stopCompleted2, in that order.
 */
package app.session5

private suspend fun SessionManager.cancelFlow() {
    lifecycle.stopSession(JobState.CANCELLED)
    lifecycle.stopCompleted2()
}
