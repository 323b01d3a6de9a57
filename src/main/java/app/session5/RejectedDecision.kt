/*
 * A rejection carrying its reason, printed as Rejected(reason=...).
 */
package app.session5

internal data class RejectedDecision(val reason: RejectReason) : Analytics() {

    override fun toString() = "Rejected(reason=$reason)"
}
