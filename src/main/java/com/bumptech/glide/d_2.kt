package com.bumptech.glide

/**
 * Base of the PixelCopy outcomes (SuccessResult, FailureResult); j wraps an error into a failed
 * Result, boxed, as a capture strategy hands it back.
 */
open class d_2 {
    companion object {
        /** Device description for the debug log: manufacturer and model. */
        @JvmStatic
        fun y(context: android.content.Context?): String =
            android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL

        @JvmStatic
        fun j(error: Throwable): Any = Result.failure<Any?>(error)
    }
}
