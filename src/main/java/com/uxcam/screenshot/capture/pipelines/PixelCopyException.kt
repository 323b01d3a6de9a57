package com.uxcam.screenshot.capture.pipelines

/**
 * PixelCopy could not copy the window.
 */
class PixelCopyException(message: String, cause: Throwable? = null) : Exception(message, cause)
