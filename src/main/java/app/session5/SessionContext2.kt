package app.session5

/**
 * Context from current session for filter evaluation.
 * @property duration Session duration
 * @property interactionCount Number of tracked interactions
 * @property isCrashed Whether the app crashed during this session
 * @property events Set of events that occurred in this session
 * @property screens Set of screens visited in this session
 */
data class SessionContext2(
    val duration: Int,
    val interactionCount: Int,
    val isCrashed: Boolean,
    val events: Set<*>,
    val screens: Set<*>,
) {

    /**
     * Printed under the name SessionContext, not SessionContext2, so log lines show that shorter
     * label.
     */
    override fun toString() =
        "SessionContext(duration=$duration, interactionCount=$interactionCount, isCrashed=$isCrashed, events=$events, screens=$screens)"
}
