package app.session5

/**
 * What the lifecycle answers to a start request (SessionLifecycleManager.startSession2).
 */
abstract class SessionState

object QueuedState : SessionState() {
    override fun toString(): String = "Queued"
}

object StartingState : SessionState() {
    override fun toString(): String = "Starting"
}

object RunningState : SessionState() {
    override fun toString(): String = "Running"
}

object AlreadyQueuedState : SessionState() {
    override fun toString(): String = "AlreadyQueued"
}
