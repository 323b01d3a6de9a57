/*
 * A SessionCancelEvent holding a reason, a defaulted message and its creation time in epoch
 * milliseconds.
 */
package app.session5

data class SkippedResult(
    val reason: String,
    val message: String? = "Precondition not met",
    val timestamp: Long = System.currentTimeMillis()
) : SessionCancelEvent() {
    override fun toString(): String = "Skipped(reason=$reason, message=$message, timestamp=$timestamp)"
}
