/*
 * Carries a local id, cancel reason, plan and start time as an immutable value whose toString uses
 * the Execute prefix.
 */
package app.session5

data class ExecuteAction(
    val localId: String,
    val cancelReason: CancelReason,
    val plan: SessionIdentifier,
    val startTime: Long,
) : Placeholder() {
    override fun toString(): String =
        "Execute(localId=$localId, cancelReason=$cancelReason, plan=$plan, startTime=$startTime)"
}
