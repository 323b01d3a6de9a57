/*
 * Runs the view-tree occlusion pass for a capture request on the caller's thread. For each view
 * root it collects the views to occlude and passes them to the overlay manager. Any failure is
 * swallowed so that capture continues.
 */
package com.uxcam.screenshot.capture

import android.view.ViewGroup
import com.uxcam.screenshot.occlusion.ScreenName
import com.uxcam.screenshot.viewocclusion.ViewRoot

internal fun occlusionViewCoroutine(
    request: FrameCaptureRequest,
    source: OcclusionRectCollector,
) {
    // Whole block is best-effort: failures are swallowed.
    try {
        // Uses the activity's simple class name when no screen tag is set.
        val screen = request.screenTagName ?: request.activity::class.java.simpleName
        val detector = source.occlusionDetector
        // True only when a detector exists and its rules for this screen include a fullScreen
        // entry.
        val activityHasRules = detector?.resolveRules(ScreenName(screen))?.fullScreen != null

        request.viewRoots
            .iterator()
            .forEach { root ->
                try {
                    // Skips roots whose view is not a ViewGroup.
                    val contentView = root.view as? ViewGroup ?: return@forEach
                    val viewRoot = ViewRoot(contentView.rootView)
                    try {
                        // The !! depends on the caller having checked occlusionHelper; otherwise
                        // the error is swallowed below.
                        val views =
                            source.occlusionHelper!!.collectOcclusionViews(
                                contentView,
                                activityHasRules,
                            )
                        source.overlayManager.q(viewRoot, views)
                        source.overlayManager.h(contentView)
                    } catch (_: Exception) {
                        // Best-effort; skip this root.
                    }
                } catch (_: Exception) {
                    // Best-effort per root.
                }
            }
    } catch (_: Exception) {
        // Best-effort: never propagate.
    }
}
