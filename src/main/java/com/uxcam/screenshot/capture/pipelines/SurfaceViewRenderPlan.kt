package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.SurfaceView
import android.view.View

/**
 * Equality covers the surface view, the root view, the whole patch list, the surface rect and the
 * rendered bitmap. The surface rect is in screen coordinates, read when the plan is made.
 */
data class SurfaceViewRenderPlan(
    val surfaceView: SurfaceView,
    val rootView: View,
    val occluders: List<Rect>,
    val surfaceRectInSceneRoot: Rect,
    val renderedBitmap: Bitmap? = null,
) {
    val sourceSurface: SurfaceView get() = surfaceView
}
