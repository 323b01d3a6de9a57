package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import org.robolectric.RuntimeEnvironment
import app.lifecycle.CaptureReporter
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapPoolTest {
    private val size = ResourceRequirements(100, 200, Bitmap.Config.ARGB_8888)

    @Test
    fun returnedBitmapIsReusedForTheSameSize() {
        val pool = BitmapPool(10_000_000, CaptureReporter(), RuntimeEnvironment.getApplication())
        val first = pool.obtainBitmap(size)
        pool.recycleCallback(first)
        assertSame(first, pool.obtainBitmap(size))
        assertNotSame(first, pool.obtainBitmap(size))
    }

    @Test
    fun bitmapOverTheBudgetIsRecycledNotKept() {
        val pool = BitmapPool(1_000, CaptureReporter(), null)
        val first = pool.obtainBitmap(size)
        pool.recycleCallback(first)
        assertTrue(first.isRecycled)
        val next = pool.obtainBitmap(size)
        assertNotSame(first, next)
        assertFalse(next.isRecycled)
    }

    @Test
    fun aSecondReturnOfTheSameSizeRecyclesTheBitmapItReplaces() {
        val pool = BitmapPool(10_000_000, CaptureReporter(), null)
        val first = pool.obtainBitmap(size)
        val second = pool.obtainBitmap(size)
        pool.recycleCallback(first)
        pool.recycleCallback(second)
        assertTrue(first.isRecycled)
        assertSame(second, pool.obtainBitmap(size))
    }
}
