package app.session5

/**
 * A stop found the session still starting: the start of [localSessionId] is called off.
 */
open class StoppingStatus(open val localSessionId: String = "") : SessionStatus() {
    override fun toString(): String = "Stopping(verification=$localSessionId)"
}
