/*
 * A skipped start request with its skip reason, optional message, triggering request and any
 * active session.
 */
package app.session5

data class SkippedResult2(
    val reason: SkipReason,
    val message: String?,
    val trigger: StartRequest,
    val activeSession: SessionContext?,
) : BaseRequest() {

    override fun toString() =
        "Skipped(reason=$reason, message=$message, trigger=$trigger, activeSession=$activeSession)"
}
