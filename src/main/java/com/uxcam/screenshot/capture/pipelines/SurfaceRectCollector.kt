package com.uxcam.screenshot.capture.pipelines

import android.graphics.Rect
import android.view.SurfaceView
import android.view.View

/**
 * Adapts occluderRects to the function type used for collecting overlay patch rects.
 */
internal class SurfaceRectCollector(
    private val capture: PixelCopyScreenshotCapture,
) : (View, SurfaceView) -> List<Rect> {
    override fun invoke(root: View, surfaceView: SurfaceView): List<Rect> =
        capture.occluderRects(root, surfaceView)
}
