/*
 * Exception for capture failures, with a message and an optional cause.
 */
package com.uxcam.screenshot.capture

internal class CaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)
