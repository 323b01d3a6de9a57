/*
 * Holds a failure reason, an optional message and exception, and a RecordingStart trigger; its
 * toString uses the Failure prefix.
 */
package app.session5

internal data class FailureResult(
    val reason: FailureReason,
    val message: String?,
    val exception: Throwable?,
    val trigger: RecordingStart,
) : BaseRequest() {
    override fun toString(): String =
        "Failure(reason=$reason, message=$message, exception=$exception, trigger=$trigger)"
}
