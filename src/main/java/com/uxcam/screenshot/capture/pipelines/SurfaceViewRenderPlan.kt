package com.uxcam.screenshot.capture.pipelines

import android.graphics.Rect
import android.view.SurfaceView
import android.view.View

/**
 * Equality covers the surface view, the root view and the whole patch list.
 */
data class SurfaceViewRenderPlan(
    val surfaceView: SurfaceView,
    val root: View,
    val occluders: List<Rect>
)
