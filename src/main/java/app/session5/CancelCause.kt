package app.session5

/**
 * Cancel trigger for a technical fault, with the exception that caused it.
 */
class CancelCause(val exception: Exception) : IdleStatus2()
