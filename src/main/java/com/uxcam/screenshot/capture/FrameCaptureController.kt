/*
 * Keeps one overlay state per tracked view and switches those states between armed and cleared
 * around captures. It also classifies captured bitmaps by sampling edges near their corners.
 * applyOcclusion refreshes occlusionActive and gives every state the result table and writer;
 * clearStates undoes that and resets stable-frame counts. release and removeDetachedViews drop
 * states after releasing their overlays. Every access to the view map is synchronized on
 * viewStates, and classifyOcclusion reads the result table under a lock on that table.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import android.view.View
import com.uxcam.screenshot.viewocclusion.WebViewCache
import marker.MarkerRegistry
import app.lifecycle.CaptureReporter
import occlusion.HasOcclusionContentFunction
import overlay.OcclusionOverlayDrawable
import java.util.WeakHashMap

/**
 * Per-view state tracker for the occlusion capture pipeline.
 */
internal class FrameCaptureController(
    private val detector: MarkerRegistry,
    val resultTable: androidx.appcompat.app.i,
    private val viewOcclusionFilter: WebViewCache,
    private val logger: CaptureReporter,
    private val occlusionCheck: HasOcclusionContentFunction,
) {
    /**
     * Views are weak keys, so collected views drop out by themselves. WeakHashMap is not
     * thread-safe, hence the synchronized blocks.
     */
    val viewStates = WeakHashMap<View, OcclusionOverlayDrawable>()

    /**
     * Volatile so that a value written in applyOcclusion is visible to other threads reading it.
     */
    @Volatile
    var occlusionActive: Boolean = true

    /** Refreshes the occlusion flag and arms every tracked view for the next frame. */
    fun applyOcclusion(writer: SlotCache.Writer) {
        // If the check throws, occlusion is treated as active.
        occlusionActive = try {
            occlusionCheck()
        } catch (e: Exception) {
            true
        }

        synchronized(viewStates) {
            viewStates.values.forEach { state ->
                state.resultTable = resultTable
                state.writer = writer
                state.active = true
            }
        }
    }

    fun clearStates() {
        synchronized(viewStates) {
            viewStates.values.forEach { state ->
                state.active = false
                state.stableFrames = 0
                state.resultTable = null
                state.writer = null
            }
        }
    }

    /** Releases every tracked view's overlay and forgets the views. */
    fun release() {
        synchronized(viewStates) {
            viewStates.values.forEach { it.release() }
            viewStates.clear()
        }
    }

    fun removeDetachedViews() {
        synchronized(viewStates) {
            // filter copies the matching keys into a list first, so removing entries does not
            // change the key set while it is being iterated.
            viewStates.keys.filter { !it.isAttachedToWindow }.forEach { view ->
                viewStates.remove(view)?.release()
            }
        }
    }

    /**
     * Samples the four corners of [bitmap] and maps the corners with a colour edge
     * to a snapshot from the result table.
     */
    fun classifyOcclusion(bitmap: Bitmap): OcclusionSnapshot? {
        return try {
            val width = bitmap.width
            val height = bitmap.height
            var detectedBits = 0

            // The size guard keeps every sampled x, x+1 and row inside the bitmap. Corner i
            // samples at x 1 or width-3 and rows from y 1 or height-4, covering three rows.
            if (width >= 5 && height >= 5) {
                for (i in 0..3) {
                    val x = when (i) {
                        0 -> 1; 1 -> width - 3; 2 -> 1; 3 -> width - 3; else -> 0
                    }
                    val y = when (i) {
                        0, 1 -> 1; 2, 3 -> height - 4; else -> 0
                    }

                    if (x + 1 < width) {
                        for (row in 0..2) {
                            val py = y + row
                            if (py in 0 until height) {
                                val leftPixel = bitmap.getPixel(x, py)
                                val rightPixel = bitmap.getPixel(x + 1, py)
                                // Channels are taken from the ARGB int. The value is the average
                                // of the blue and red differences minus the green difference.
                                // Example: left (200,100,200) and right (100,100,100) as RGB give
                                // (100+100)/2 - 0 = 100, above 7, so bit i is set.
                                val lumaDelta = (
                                    ((leftPixel and 0xFF) - (rightPixel and 0xFF)) +
                                    (((leftPixel shr 16) and 0xFF) - ((rightPixel shr 16) and 0xFF))
                                ) / 2 -
                                    (((leftPixel shr 8) and 0xFF) - ((rightPixel shr 8) and 0xFF))
                                if (lumaDelta > 7) {
                                    detectedBits = detectedBits or (1 shl i)
                                    // One edge is enough for a corner, so the remaining rows are
                                    // skipped.
                                    break
                                }
                            }
                        }
                    }
                }
            }

            // No corner with an edge yields null.
            if (detectedBits <= 0) return null

            synchronized(resultTable) {
                // The four bits form a mask from 1 to 15 that indexes the array at mask-1.
                // Top-left plus bottom-right gives bits 0 and 3, mask 9 and index 8.
                if (detectedBits in 1..15) (resultTable.c as Array<OcclusionSnapshot?>)[detectedBits - 1] else null
            }
        } catch (e: Exception) {
            // Any failure, including the cast of the table's array, yields null.
            null
        }
    }
}
