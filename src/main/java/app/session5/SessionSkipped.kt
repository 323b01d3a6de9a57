package app.session5

/**
 * Result of a step that was skipped, with the reason.
 */
internal class SessionSkipped(
    val reason: SkipReason
) : AppComponents() {

    /**
     * Equality and hash depend only on reason.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionSkipped) return false
        return reason == other.reason
    }

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun toString(): String = "Skipped(reason=$reason)"

}
