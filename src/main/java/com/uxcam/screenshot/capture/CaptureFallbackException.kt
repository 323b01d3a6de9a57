package com.uxcam.screenshot.capture

/**
 * Carries the error of the primary capture together with the error of the fallback.
 */
internal class CaptureFallbackException(
    message: String,
    val primaryError: Throwable,
    val fallbackError: Throwable,
) : Exception(message) {

    /**
     * The chained cause is the primary error. The fallback error is reachable only through
     * fallbackError or allErrors.
     */
    override val cause: Throwable = primaryError

    val allErrors: List<Throwable>
        get() = listOf(primaryError, fallbackError)
}
