/*
 * Event for a cancellation that repeats for a session. It records the session id and the time it
 * was created, in milliseconds.
 */
package app.session5

/**
 * Duplicate cancellation detected (already in progress or completed).
 */
internal class SessionAlreadyInProgress(
    val localSessionId: String
) : SessionCancelEvent() {
    val timestamp: Long = System.currentTimeMillis()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionAlreadyInProgress) return false
        if (localSessionId != other.localSessionId) return false
        // Equality also compares creation time, so two events for one session id made in different
        // milliseconds are not equal.
        return timestamp == other.timestamp
    }

    override fun hashCode(): Int {
        return 31 * localSessionId.hashCode() + timestamp.hashCode()
    }

    override fun toString(): String = "AlreadyInProgress(localSessionId=$localSessionId, timestamp=$timestamp)"

}
