package com.uxcam.screenshot.capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.session5.ViewFinder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import occlusion.OcclusionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Runs the session's capture entry (OcclusionManager's ScreenshotCapturer) while the main looper turns. */
internal fun captureThroughSession(activity: Activity, screen: String? = null, width: Int = 320, height: Int = 480): Bitmap? {
    val decor = activity.window.decorView
    decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    decor.layout(0, 0, width, height)
    val roots = ViewFinder().collectViews(activity, width)
    val capturer = OcclusionManager.getInstance().getCaptureController(activity.applicationContext)
    @Suppress("OPT_IN_USAGE")
    val job = GlobalScope.async(Dispatchers.IO) {
        capturer.captureScreenshot(activity, roots, width, height, screen, null, null, null, false, emptyList())
    }
    while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2) }
    return runBlocking { job.await() }.first
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CapturePipelineTest {
    @Test
    fun sessionCaptureDrawsTheActivityIntoABitmapOfTheWindowSize() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity).apply {
            setBackgroundColor(Color.BLUE); addView(TextView(activity).apply { text = "Hello" }) })

        val bitmap = captureThroughSession(activity)

        assertNotNull(bitmap)
        assertEquals(320, bitmap!!.width); assertEquals(480, bitmap.height)
        assertEquals(Color.BLUE, bitmap.getPixel(200, 300))
    }
}
