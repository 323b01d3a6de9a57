/*
 * Captures every plan's surface concurrently and pairs each capture with its plan, in the order of
 * the plans, leaving out plans whose capture returned null.
 */
package com.uxcam.screenshot.capture.pipelines

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class SurfacePlanCollector(
    private val surfacePlans: List<SurfaceViewRenderPlan>,
    private val owner: PixelCopyScreenshotCapture
) {
    suspend fun collect(): List<Pair<CapturedSurface, SurfaceViewRenderPlan>> {
        // coroutineScope waits for all captures; if one throws, the others are cancelled and the
        // exception reaches the caller.
        return coroutineScope {
            surfacePlans
                .map { plan ->
                    async {
                        owner.captureSurfaceView(plan.surfaceView)?.let { it to plan }
                    }
                }
                .awaitAll()
                .filterNotNull()
        }
    }
}
