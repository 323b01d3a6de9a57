/*
 * A cancel event carrying a reason, a trigger and a local session id, stamped with its creation
 * time. Equality and hashing include that timestamp, so two events built from the same values in
 * different milliseconds are not equal.
 */
package app.session5

class RequestedEvent(
    val reason: CancelReason,
    val trigger: IdleStatus2,
    val localSessionId: String
) : SessionCancelEvent() {

    val timestamp = System.currentTimeMillis()

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is RequestedEvent) return false
        if (localSessionId != o.localSessionId) return false
        if (reason != o.reason) return false
        if (trigger != o.trigger) return false
        if (timestamp != o.timestamp) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash folds the same fields in the same order as equals, using multiplier 31.
        var result1 = localSessionId.hashCode()
        result1 = 31 * result1 + reason.hashCode()
        result1 = 31 * result1 + trigger.hashCode()
        result1 = 31 * result1 + timestamp.hashCode()
        return result1
    }

    override fun toString(): String =
        "Requested(localSessionId=$localSessionId, reason=$reason, trigger=$trigger, timestamp=$timestamp)"
}
