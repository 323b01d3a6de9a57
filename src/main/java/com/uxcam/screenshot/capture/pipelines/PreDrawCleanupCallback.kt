/*
 * Implements (Throwable?) -> Unit so it can be handed to code that reports completion or
 * cancellation with a cause; the cause is ignored. Posting a mode-0 PipelineTask keeps the cleanup
 * on the handler's thread, whatever thread invokes it.
 */
package com.uxcam.screenshot.capture.pipelines

import android.os.Handler
import kotlin.jvm.internal.Ref

/** Clears pending pre-draw and frame callbacks on the main thread. */
class PreDrawCleanupCallback(
    private val mainHandler: Handler,
    private val pendingPreDraw: Ref.ObjectRef<*>,
    private val pendingFrameCallback: Ref.ObjectRef<*>,
    private val pendingPreDrawRetry: Ref.ObjectRef<*>
) : Function1<Throwable?, Unit> {
    override fun invoke(throwable: Throwable?) {
        mainHandler.post(
            PipelineTask(
                pendingPreDraw,
                pendingFrameCallback,
                pendingPreDrawRetry,
                0
            )
        )
    }
}
