package app.session5

/** The scheduler's result when an upload was queued (or launched); Failure carries the cause. */
object Accepted : Analytics()
