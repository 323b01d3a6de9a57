/*
 * A processing state recording a rejection with a text reason.
 */
package app.session5

internal data class RejectedMessage(val reason: String) : ProcessingState() {

    override fun toString() = "Rejected(reason=$reason)"
}
