package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import hd.f_2
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Calls [CaptureStrategy.capture] from a coroutine, handing it this coroutine's continuation.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun CaptureStrategy.capture(request: FrameCaptureRequest, bitmap: Bitmap): Result<*> =
    suspendCoroutineUninterceptedOrReturn { c ->
        capture(request, bitmap, object : f_2 {
            override val context get() = c.context
            override fun resumeWith(result: Result<Any?>) = c.resumeWith(result as Result<Result<*>>)
        })
    }
