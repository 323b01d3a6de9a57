package com.bumptech.glide

/**
 * Base of the PixelCopy outcomes (SuccessResult, FailureResult); j wraps an error into a failed
 * Result, boxed, as a capture strategy hands it back.
 */
open class d_2 {
    companion object {
        @JvmStatic
        fun j(error: Throwable): Any = Result.failure<Any?>(error)
    }
}
