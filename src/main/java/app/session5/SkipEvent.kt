package app.session5

/**
 * Result indicating a session was skipped
 */
data class SkipEvent(
    val localSessionId: String
) : SessionCommand() {
    /**
     * Prints as Skip(...) instead of the default data-class form SkipEvent(...).
     */
    override fun toString(): String = "Skip(localSessionId=$localSessionId)"
}
