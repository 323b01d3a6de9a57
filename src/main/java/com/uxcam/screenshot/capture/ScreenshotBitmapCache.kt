/*
 * Holds bitmaps under arbitrary keys in an access-ordered map, tracks their size in cachedBytes,
 * and recycles some or all of them when the system reports memory pressure. updateTargetSize drops
 * bitmaps whose dimensions no longer match once the target changes by 10% or more. Only the two
 * memory callbacks take lock; the other methods do not, leaving locking to their callers.
 */
package com.uxcam.screenshot.capture

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.graphics.Bitmap
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import app.lifecycle.CaptureReporter

internal class ScreenshotBitmapCache(
    val maxBytes: Long,
    private val logger: CaptureReporter
) : ComponentCallbacks2 {

    /**
     * Access order means iteration starts at the least recently accessed entry, which is what
     * evictOldest relies on.
     */
    val bitmaps = LinkedHashMap<Any, Bitmap>(0, 0.75f, true)
    var cachedBytes: Long = 0
    private var lastWidth: Int = 0
    private var lastHeight: Int = 0
    var isUnderLowMemory: Boolean = false
    /**
     * Null until updateTargetSize has stored positive width and height.
     */
    val lastSize: Pair<Int, Int>? get() = if (lastWidth > 0 && lastHeight > 0) Pair(lastWidth, lastHeight) else null
    val lock = ReentrantLock()

    /**
     * Empties the map and zeroes the byte count even for entries that were already recycled.
     */
    fun recycleAll() {
        bitmaps.values.forEach { bmp ->
            if (!bmp.isRecycled) {
                bmp.recycle()
            }
        }
        bitmaps.clear()
        cachedBytes = 0
    }

    fun evictHalf() {
        // Largest first. With 5 entries, size/2 is 2, so the two biggest go; a single entry is
        // never evicted.
        val entries = bitmaps.entries.sortedByDescending { it.value.allocationByteCount }
        val half = entries.take(bitmaps.size / 2)
        half.forEach { (key, bitmap) ->
            bitmaps.remove(key)
            if (!bitmap.isRecycled) {
                cachedBytes -= bitmap.allocationByteCount.toLong()
                bitmap.recycle()
            }
        }
    }

    fun evictOldest() {
        // Stops at one entry, so the most recently accessed bitmap survives. With 4 entries, 3 are
        // recycled.
        while (bitmaps.size > 1 && bitmaps.isNotEmpty()) {
            val oldest = bitmaps.entries.first()
            val bitmap = bitmaps.remove(oldest.key)
            if (bitmap != null && !bitmap.isRecycled) {
                cachedBytes -= bitmap.allocationByteCount.toLong()
                bitmap.recycle()
            }
        }
    }

    /**
     * Example: last size 1000x2000 and new size 1050x2100 give 0.05 and 0.05, so the call returns
     * with nothing changed. 1100x2000 gives exactly 0.1, which is not below 0.1, so the new size
     * is applied. The first call always applies.
     */
    fun updateTargetSize(width: Int, height: Int) {
        if (lastWidth != 0 && lastHeight != 0) {
            val wThreshold = abs(width - lastWidth).toFloat() / lastWidth
            val hThreshold = abs(height - lastHeight).toFloat() / lastHeight
            if (wThreshold < 0.1f && hThreshold < 0.1f) return
        }
        lastWidth = width
        lastHeight = height
        bitmaps.values.forEach { bmp ->
            if (!bmp.isRecycled && (bmp.width != width || bmp.height != height)) {
                cachedBytes -= bmp.allocationByteCount.toLong()
                bmp.recycle()
            }
        }
        // Also drops entries that were recycled elsewhere, without changing cachedBytes for them.
        bitmaps.entries.removeIf { it.value.isRecycled }
    }

    /**
     * Full wipe, and the low-memory flag stays set.
     */
    override fun onLowMemory() {
        lock.withLock {
            isUnderLowMemory = true
            val cachedMb = cachedBytes / 1048576
            val maxMb = maxBytes / 1048576
            recycleAll()
        }
    }

    override fun onTrimMemory(level: Int) {
        lock.withLock {
            // RUNNING_LOW or CRITICAL keeps one bitmap and sets the flag. The UI_HIDDEN,
            // BACKGROUND, MODERATE and COMPLETE levels wipe everything and set it.
            // RUNNING_MODERATE keeps one but clears the flag. Any other level clears the flag
            // without evicting.
            isUnderLowMemory = when (level) {
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> {
                    evictOldest()
                    true
                }
                ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN,
                ComponentCallbacks2.TRIM_MEMORY_BACKGROUND,
                ComponentCallbacks2.TRIM_MEMORY_MODERATE,
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> {
                    recycleAll()
                    true
                }
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> {
                    evictOldest()
                    false
                }
                else -> false
            }
            val cachedMb = cachedBytes / 1048576
            val maxMb = maxBytes / 1048576
        }
    }

    /**
     * Configuration changes leave the cache untouched.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {}
}
