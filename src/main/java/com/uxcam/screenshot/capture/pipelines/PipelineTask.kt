/*
 * The three untyped fields carry the inputs of whichever mode runs, and run() casts them to the
 * types that mode expects, so each caller must pair the mode with matching arguments. Mode 0 gets
 * three Ref.ObjectRef holders, which it unregisters and then empties. Mode 1 gets an r3_2, a
 * ViewRoot and a set of views, adds them to per-root weak maps and adds its counts to the shared
 * OcclusionStats counters. Any other mode calls a supplier on the running thread and hands the
 * result to a ValueConsumer through the given Handler.
 */
package com.uxcam.screenshot.capture.pipelines

import android.os.Handler
import android.view.Choreographer
import android.view.View
import androidx.appcompat.widget.r3_2
import app.runtime.TaskRunner
import app.functional.ValueConsumer
import callbacks.ResultSupplier
import com.uxcam.screenshot.viewocclusion.Meta
import com.uxcam.screenshot.viewocclusion.OcclusionStats
import com.uxcam.screenshot.viewocclusion.ViewRoot
import java.io.Serializable
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref

/**
 * Runnable shared by several tasks; [mode] selects which one runs:
 * 0 clears pending pre-draw and frame callbacks, 1 registers occluding views,
 * anything else delivers a computed result through a handler.
 */
class PipelineTask : Runnable {
    var first: Any?
    var second: Any?
    var third: Any?
    val mode: Int

    /**
     * third is typed Serializable, which both the Ref.ObjectRef holders of mode 0 and the
     * LinkedHashSet of mode 1 satisfy.
     */
    public constructor(first: Any?, second: Any?, third: Serializable?, mode: Int) {
        this.first = first
        this.second = second
        this.third = third
        this.mode = mode
    }

    constructor() : this(null, null, null, 2)

    override fun run() {
        when (this.mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val field = this.first as Ref.ObjectRef<Any?>
                val viewRef = field.element as ViewRef?
                if (viewRef != null) {
                    val view = viewRef.view.get()
                    if (view != null) {
                        val observer = view.getViewTreeObserver()
                        // Removing a listener from an observer that is no longer alive throws, so
                        // the check comes first; the catch keeps any other failure from stopping
                        // the frame-callback cleanup below.
                        if (observer.isAlive()) {
                            try {
                                observer.removeOnPreDrawListener(viewRef.callback)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
                // The holder is emptied whether or not removal happened, so a second run of the
                // same task finds null everywhere and does nothing.
                field.element = null

                @Suppress("UNCHECKED_CAST")
                val frameCallbackField = this.second as Ref.ObjectRef<Any?>
                val frameCallback = frameCallbackField.element as Choreographer.FrameCallback?
                if (frameCallback != null) {
                    Choreographer.getInstance().removeFrameCallback(frameCallback)
                }
                frameCallbackField.element = null

                @Suppress("UNCHECKED_CAST")
                val retryField = this.third as Ref.ObjectRef<Any?>
                val retryCallback = retryField.element as Choreographer.FrameCallback?
                if (retryCallback != null) {
                    Choreographer.getInstance().removeFrameCallback(retryCallback)
                }
                retryField.element = null
            }

            1 -> {
                val currentFrame = this.first as r3_2
                @Suppress("UNCHECKED_CAST")
                val frameMap = currentFrame.d as WeakHashMap<View, WeakHashMap<View, Any>>
                val key = (this.second as ViewRoot).viewRoot
                // Each root view gets its own inner map, created on first use; both maps use weak
                // keys, so entries can disappear once their views are garbage collected.
                val views = frameMap.getOrPut(key) {
                    WeakHashMap()
                }
                val sizeBefore = views.size
                var skippedCount = 0
                val items = this.third as LinkedHashSet<*>
                for (item in items) {
                    val view = item as View
                    @Suppress("UNCHECKED_CAST")
                    if ((currentFrame.c as WeakHashMap<Any?, Any?>).containsKey(view)) {
                        skippedCount++
                        continue
                    }

                    views[view] = Meta(false)
                    r3_2.c(view, currentFrame)
                }
                // Drops the inner map for this root when it is still empty, for example when every
                // item was skipped and no earlier batch stored anything.
                if (views.isEmpty()) {
                    frameMap.remove(key)
                }

                val processedCount = items.size
                // This is the number of views this batch added to the map for this root,
                // excluding views added by earlier batches.
                val trackedCount = views.size - sizeBefore
                // Example: sizeBefore 3 and four items, one skipped, one already stored and two
                // new, gives a size of 5, so trackedCount is 2 and skippedCount is 1.
                OcclusionStats.batchCount.incrementAndGet()
                OcclusionStats.trackedViewCount.addAndGet(trackedCount)
                OcclusionStats.skippedViewCount.addAndGet(skippedCount)
            }

            else -> {
                val supplier = this.first as ResultSupplier<*>
                var result: Any? = null
                try {
                    // Any exception from the supplier is swallowed, so result stays null and the
                    // consumer still gets called, with null.
                    result = supplier.call()
                } catch (e: Exception) {
                }
                @Suppress("UNCHECKED_CAST")
                val callback = this.second as ValueConsumer<Any?>
                val evaluator = this.third as Handler
                // The consumer runs on the handler's thread rather than on the thread that
                // computed the result.
                evaluator.post(TaskRunner(callback, 11, result, false))
            }
        }
    }
}
