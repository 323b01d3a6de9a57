/*
 * Analytics result that carries a reject reason and its details.
 */
package app.session5

data class Skipped(
    val reason: RejectReason,
    val details: String,
) : Analytics()
