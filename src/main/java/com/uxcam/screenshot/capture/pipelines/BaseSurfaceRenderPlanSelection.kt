/*
 * Holds the selected surface render plans and whether fallback base roots supplied them.
 */
package com.uxcam.screenshot.capture.pipelines

data class BaseSurfaceRenderPlanSelection(val plans: List<SurfaceViewRenderPlan>, val usedFallbackBaseRoots: Boolean)
