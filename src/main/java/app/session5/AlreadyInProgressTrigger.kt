package app.session5

/**
 * Printed as AlreadyInProgress, but equality still compares the wrapped RecordingStart trigger.
 */
data class AlreadyInProgressTrigger(
    val trigger: RecordingStart,
) : BaseRequest() {
    // Reported under the shared AlreadyInProgress name.
    override fun toString(): String = "AlreadyInProgress(trigger=$trigger)"
}
