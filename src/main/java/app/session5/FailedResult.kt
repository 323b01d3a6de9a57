package app.session5

data class FailedResult(
  val reason: ErrorCode, val message: String?
) : SessionKey() {

  /**
   * Prints as Failed(...), not the generated FailedResult form.
   */
  override fun toString(): String = "Failed(reason=$reason, message=$message)"
}

/** A failed start leaves the lifecycle ready for the next one, as Idle does. */
typealias PausedState = FailedResult
