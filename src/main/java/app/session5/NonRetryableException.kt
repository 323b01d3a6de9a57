package app.session5

/**
 * A cancel failure that a retry can't fix.
 */
class NonRetryableException(message: String?) : Exception(message)
