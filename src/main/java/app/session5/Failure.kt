package app.session5

/**
 * Failure result.
 * 
 * @param exception The exception that caused the failure
 */
data class Failure(
    val exception: Exception
) : Analytics()
