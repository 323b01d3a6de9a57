package com.uxcam.screenshot.capture.pipelines

import android.view.SurfaceView
import android.view.View

/**
 * Equality covers the surface view, the root view and the whole patch list.
 */
internal data class SurfaceViewRenderPlan(
    val surfaceView: SurfaceView,
    val rootView: View,
    val overlayPatchRects: List<OverlayPatch>
)
