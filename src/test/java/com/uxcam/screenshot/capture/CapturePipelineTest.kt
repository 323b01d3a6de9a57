package com.uxcam.screenshot.capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import app.lifecycle.CaptureReporter
import app.wrapper.ScreenHost
import com.uxcam.screenshot.capture.pipelines.LegacyDrawPipeline
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import windows.WindowRoot

@RunWith(RobolectricTestRunner::class)
class CapturePipelineTest {
    private val reporter = CaptureReporter()
    private val config = OrchestratorConfig(1000, 1000, 720, 1280, 0, true, false, 50, false, 1f, 100)
    @Test
    fun secureWindowIsCapturedByDrawingIntoAPoolBitmapOfTheWindowSize() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        activity.setContentView(FrameLayout(activity).apply {
            setBackgroundColor(Color.BLUE); addView(TextView(activity).apply { text = "Hello" }) })
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 320, 480)
        val req = FrameCaptureRequest(activity = activity,
            viewRoots = listOf(WindowRoot(decor, Rect(0, 0, 320, 480), activity.window.attributes)),
            hasComposePopups = false, targetApi = 35, composeComponents = emptyList(),
            requirements = ResourceRequirements(320, 480, Bitmap.Config.ARGB_8888),
            occlusionPreferences = OcclusionPreferences(false, false), screenTagName = null,
            occlusionScreenName = null, previousScreenName = null, occlusionAliases = emptyList(),
            occlusionSnapshotProvider = null, screenContextId = null, isScreenContextStable = true)
        val strategy = PipelineSelector(ScreenHost(activity.application, reporter), reporter, config).selectPipeline(req)
        assertTrue(strategy is LegacyDrawPipeline)
        val bitmap = BitmapPool(10_000_000, reporter, activity).obtainBitmap(req.requirements)
        val frame = runBlocking { strategy.capture(req, bitmap) }.getOrThrow() as CapturedFrame
        assertEquals(320, frame.bitmap.width); assertEquals(480, frame.bitmap.height)
        assertEquals("LegacyDraw", frame.metadata.captureMethod)
        assertEquals(Color.BLUE, frame.bitmap.getPixel(200, 300))
    }
}
