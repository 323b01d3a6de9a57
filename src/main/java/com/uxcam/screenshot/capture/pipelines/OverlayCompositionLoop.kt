package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Draws each overlay root over the base frame and returns early once the capture goes stale.
 */
internal suspend fun PixelCopyScreenshotCapture.overlayCompositionLoop(
    overlayRoots: List<ClassifiedViewRoot>,
    skipOverlaySurfaceCompositionForRoots: Set<View>,
    findOverlaySurfaceViews: (View) -> List<SurfaceView>,
    collectOverlayPatchRects: (View, SurfaceView) -> List<Rect>,
    canvas: Canvas,
    baseWindowBounds: WindowBounds,
    scaleX: Float,
    scaleY: Float,
    destinationBitmap: Bitmap,
    drawnOverlayCount: Ref.IntRef,
    overlayTimer: Long,
) {
    // Renders the surface plans of one root in parallel; a plan that fails to render is kept unchanged
    suspend fun overlaySurfaceWorker(
        rootSurfacePlans: List<SurfaceViewRenderPlan>,
    ):  List<SurfaceViewRenderPlan> = coroutineScope {
        // An empty plan list gives the empty range 0..-1, so nothing is launched.
        val indices = (0.. (rootSurfacePlans.size - 1))



        val deferred = indices.map { it ->


            async(Dispatchers.Default) {
                val surfacePlan = rootSurfacePlans[it]
                runCatching {
                    val bitmap = surfaceViewRendererProvider(
                        surfacePlan.rootView,
                        surfacePlan.sourceSurface,
                        surfacePlan.surfaceRectInSceneRoot,
                    )
                    surfacePlan.copy(renderedBitmap = bitmap)
                }.getOrElse {
                    surfacePlan
                }
            }
        }

        // awaitAll returns results in launch order, so plans keep their input order.
        val rendered = deferred.awaitAll()
        rendered
    }
    for (root in overlayRoots) {
        // Reset for each root so the catch only recycles this root's bitmaps.
        var surfacePlansForRoot: List<SurfaceViewRenderPlan> = emptyList()
        if (isStale(overlayTimer, overlayRoots)) return
        try {
            val vd = root.root
            // If reading the flags throws, the root is treated as not secure and drawn.
            try {
                // Secure windows are not composed
                if ((vd.layoutParams.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) continue
            } catch (e: Exception) {
            }
            val rootView = vd.view
            if (!rootView.isAttachedToWindow) continue
            // Roots with more than 200 views are skipped.
            if (countViews(rootView) > 200) continue

            val surfacePlans = if (rootView in skipOverlaySurfaceCompositionForRoots) {
                emptyList()
            } else {
                if (isStale(overlayTimer, overlayRoots)) return
                collectSurfaceRenderPlans(
                    listOf(root),
                    findOverlaySurfaceViews,
                    collectOverlayPatchRects
                )
            }

            if (surfacePlans.isNotEmpty()) {
                if (isStale(overlayTimer, overlayRoots)) return

                surfacePlansForRoot =
                    withContext(Dispatchers.Default) {
                        overlaySurfaceWorker(surfacePlans)
                    }

                // Bitmaps rendered for a stale capture are recycled before leaving.
                if (isStale(overlayTimer, overlayRoots)) {
                    recycleBitmaps(surfacePlansForRoot)
                    return
                }
            }

            // The window is drawn before its surface patches so the patches land on top.
            drawWindow(
                canvas = canvas,
                root = vd,
                bounds = baseWindowBounds,
                scaleX = scaleX,
                scaleY = scaleY,
            )

            if (surfacePlansForRoot.isNotEmpty()) {
                drawAll(
                    surfacePlans = surfacePlansForRoot,
                    destinationBitmap = destinationBitmap,
                    canvas = canvas,
                    targetWidth = baseWindowBounds.width,
                    targetHeight = baseWindowBounds.height,
                    sceneRootLeft = baseWindowBounds.left,
                    sceneRootTop = baseWindowBounds.top,
                )
                if (isStale(overlayTimer, overlayRoots)) return
            }
            // Counts only roots that were drawn without an exception, whether or not they had
            // surfaces.
            drawnOverlayCount.element++
        } catch (e: Exception) {
            // On any failure, frees this root's bitmaps and goes on to the next root, uncounted.
            recycleBitmaps(surfacePlansForRoot)
        }
    }
}
