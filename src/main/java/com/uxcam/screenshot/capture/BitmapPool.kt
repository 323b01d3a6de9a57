/*
 * Pools capture bitmaps by width, height and config. obtainBitmap hands them out and
 * recycleCallback takes them back. Both paths run under the cache's lock and share its map and
 * byte counter, so cachedBytes must always equal the summed allocation sizes of the bitmaps in the
 * map. obtainBitmap also records the requested size, which the callback turns into its byte
 * budget. A bitmap handed out is out of the map until it returns through the callback.
 */
package com.uxcam.screenshot.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import app.lifecycle.CaptureReporter
import kotlin.concurrent.withLock

/**
 * Reusable bitmap pool backed by [ScreenshotBitmapCache].
 */
class BitmapPool(
    maxBytes: Long,
    logger: CaptureReporter,
    context: Context?
) {
    private val cache = ScreenshotBitmapCache(maxBytes, logger)
    /**
     * Registration below uses the application context rather than the caller's context.
     */
    private val appContext = context?.applicationContext

    /**
     * Takes a bitmap back into the cache or recycles it. It uses the same "w:h:config" key that
     * obtainBitmap looks up, so a returned bitmap can be reused for the next request of identical
     * size and config.
     */
    val recycleCallback: (Bitmap) -> Unit = { bitmap ->
        cache.lock.withLock {
            if (!bitmap.isRecycled) {
                val key = "${bitmap.width}:${bitmap.height}:${bitmap.config}"
                val sz = bitmap.allocationByteCount.toLong()

                // Budget is capped at three frames of the last requested size
                val dynamic = cache.lastSize?.let { (w, h) ->
                    val exp = (h * w * 4).toLong() * 3
                    minOf(exp, cache.maxBytes)
                } ?: cache.maxBytes

                // A bitmap already stored under this key is dropped first, so at most one bitmap
                // exists per key.
                cache.bitmaps.remove(key)?.let { old ->
                    if (!old.isRecycled) {
                        cache.cachedBytes -= old.allocationByteCount
                        // The identity check stops a bitmap that is handed back twice from being
                        // recycled while it is about to be stored again.
                        if (old !== bitmap) old.recycle()
                    }
                }

                // Keep at most 3 bitmaps cached
                while (cache.bitmaps.size >= 3 && cache.bitmaps.isNotEmpty()) {
                    val first = cache.bitmaps.entries.first()
                    cache.bitmaps.remove(first.key)?.let { b ->
                        if (!b.isRecycled) {
                            cache.cachedBytes -= b.allocationByteCount
                            b.recycle()
                        }
                    }
                }

                // Evict by total bytes
                while (cache.cachedBytes + sz > dynamic && cache.bitmaps.isNotEmpty()) {
                    val first = cache.bitmaps.entries.first()
                    cache.bitmaps.remove(first.key)?.let { b ->
                        if (!b.isRecycled) {
                            cache.cachedBytes -= b.allocationByteCount
                            b.recycle()
                        }
                    }
                }

                // If the bitmap alone exceeds the budget, the loop above empties the map and this
                // test still fails, so the bitmap is recycled.
                if (cache.cachedBytes + sz <= dynamic && cache.bitmaps.size < 3) {
                    cache.bitmaps[key] = bitmap
                    cache.cachedBytes += sz
                } else {
                    bitmap.recycle()
                }
            }
        }
    }

    init {
        // Lets the cache receive the system's component callbacks, which is where its low-memory
        // state can be set.
        appContext?.registerComponentCallbacks(cache)
    }

    /** Acquires a bitmap from the pool or allocates a new one. */
    fun obtainBitmap(requirements: ResourceRequirements): Bitmap {
        val w = requirements.width
        val h = requirements.height
        val config = requirements.config
        cache.lock.withLock {
            cache.updateTargetSize(w, h)
            // While memory is reported low, each request first evicts from the cache.
            if (cache.isUnderLowMemory) cache.evictOldest()

            val key = "$w:$h:$config"
            val cached = cache.bitmaps.remove(key)
            // The removed entry is now owned by the caller. Clearing it to transparent keeps the
            // previous frame's pixels out of the new capture.
            if (cached != null && !cached.isRecycled && cached.width == w && cached.height == h && cached.config == config) {
                cache.cachedBytes -= cached.allocationByteCount
                cached.eraseColor(Color.TRANSPARENT)
                return cached
            }
            // An entry that fails the checks is not put back; it is recycled so the byte count
            // stays correct.
            cached?.let {
                if (!it.isRecycled) {
                    cache.cachedBytes -= it.allocationByteCount
                    it.recycle()
                }
            }
            return createBitmap(w, h, config)
        }
    }

    /**
     * Runs while obtainBitmap holds the cache lock. The last attempt returns a half-size bitmap
     * with a floor of 100 per side, so 1080x1920 becomes 540x960 and 150x120 becomes 100x100.
     * Callers must therefore check the returned dimensions. If that attempt also fails, the
     * OutOfMemoryError propagates.
     */
    private fun createBitmap(w: Int, h: Int, config: Bitmap.Config): Bitmap {
        return try {
            Bitmap.createBitmap(w, h, config)
        } catch (e: OutOfMemoryError) {
            cache.evictHalf()
            try {
                Bitmap.createBitmap(w, h, config)
            } catch (e: OutOfMemoryError) {
                cache.recycleAll()
                System.gc()
                Bitmap.createBitmap(maxOf(w / 2, 100), maxOf(h / 2, 100), config)
            }
        }
    }
}
