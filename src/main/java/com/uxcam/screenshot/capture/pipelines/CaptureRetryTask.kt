/*
 * Runs the current capture-attempt closure when a handler executes it; the pre-draw, frame-sync
 * and scheduling steps post it to retry after a failure or a gated frame.
 */
package com.uxcam.screenshot.capture.pipelines

import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

/**
 * attemptCapture is a shared Ref, so the closure is read when run() executes, not when the task is
 * posted, and whatever was stored there last is what runs.
 */
class CaptureRetryTask(private val attemptCapture: Ref.ObjectRef<() -> Unit>, private val variant: Int) : Runnable {
    override fun run() {
        // Every branch, including else, reads and invokes the same closure, so the variant value
        // does not change what runs.
        when (variant) {
            0 -> {
                val capture = attemptCapture.element
                // A null element means the closure was never assigned; this throws
                // UninitializedPropertyAccessException, as reading an unset lateinit property
                // would.
                if (capture == null) Intrinsics.throwUninitializedPropertyAccessException("attemptCapture") else capture.invoke()
            }
            1 -> {
                val capture = attemptCapture.element
                if (capture == null) Intrinsics.throwUninitializedPropertyAccessException("attemptCapture") else capture.invoke()
            }
            2 -> {
                val capture = attemptCapture.element
                if (capture == null) Intrinsics.throwUninitializedPropertyAccessException("attemptCapture") else capture.invoke()
            }
            3 -> {
                val capture = attemptCapture.element
                if (capture == null) Intrinsics.throwUninitializedPropertyAccessException("attemptCapture") else capture.invoke()
            }
            4 -> {
                val capture = attemptCapture.element
                if (capture == null) Intrinsics.throwUninitializedPropertyAccessException("attemptCapture") else capture.invoke()
            }
            5 -> {
                val capture = attemptCapture.element
                if (capture == null) Intrinsics.throwUninitializedPropertyAccessException("attemptCapture") else capture.invoke()
            }
            6 -> {
                val capture = attemptCapture.element
                if (capture == null) Intrinsics.throwUninitializedPropertyAccessException("attemptCapture") else capture.invoke()
            }
            else -> {
                val capture = attemptCapture.element
                if (capture == null) Intrinsics.throwUninitializedPropertyAccessException("attemptCapture") else capture.invoke()
            }
        }
    }
}
