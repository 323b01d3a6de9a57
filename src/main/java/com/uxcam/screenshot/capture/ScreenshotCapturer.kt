/*
 * Builds a FrameCaptureRequest from an activity, its window roots and occlusion settings, then
 * waits for the FrameCapturer to finish. It returns the bitmap, screen tag name and return
 * callback from that capture. The capture size is resolved first. Occlusion preferences are then
 * looked up by screen name in the coordinator's rule registry. Any failure other than cancellation
 * gives a triple of nulls.
 */
package com.uxcam.screenshot.capture

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import com.uxcam.screenshot.occlusion.ScreenName
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import ec.DrawableViewEntry
import windows.WindowRoot

internal class ScreenshotCapturer(
    val orchestrator: FrameCapturer,
    val occlusionAnalyzer: OcclusionCoordinator?,
    val callback: OcclusionRectCollector?
) {
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        /** Uses the given size if valid, else the decor view size, else the display size. */
        fun computeCaptureSize(activity: Activity, width: Int, height: Int): Pair<Int, Int> =
            if (width > 0 && height > 0) {
                Pair(width, height)
            } else {
                try {
                    val decor = activity.window.decorView
                    // A decor view that has not been laid out yet reports 0 by 0, so the display
                    // size is used instead.
                    if (decor.width > 0 && decor.height > 0) {
                        Pair(decor.width, decor.height)
                    } else {
                        val displayMetrics = activity.resources.displayMetrics
                        Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
                    }
                } catch (e: Exception) {
                    // Reached only if reading the window or resources throws, so a size is always
                    // returned.
                    Pair(1080, 1920)
                }
            }

        fun hasComposePopup(viewRoots: List<WindowRoot>): Boolean =
            viewRoots.any { (rootView, _) ->
                try {
                    // The match is by class name and ignores case, so both words must appear. If
                    // one root throws, it counts as not a popup.
                    rootView.javaClass.name.contains("compose", ignoreCase = true) &&
                        rootView.javaClass.name.contains("popup", ignoreCase = true)
                } catch (e: Exception) {
                    false
                }
            }
    }

    suspend fun captureScreenshot(
        activity: Activity,
        viewRoots: List<WindowRoot>,
        width: Int,
        height: Int,
        occlusionCollectorId: String?,
        occlusionCollectorName: String?,
        occlusionCollectorValue: String?,
        occlusionCallback: Long?,
        onBlurryChanged: Boolean,
        occlusions: List<String>
    ): Triple<Bitmap?, String?, ((Bitmap) -> Unit)?> {
        return try {
            val (captureWidth, captureHeight) = computeCaptureSize(activity, width, height)

            val preferences = if (occlusionAnalyzer != null) {
                // If no screen tag id is given, the activity's simple class name is used as the
                // screen name.
                val screenNameValue = occlusionCollectorId ?: activity.javaClass.simpleName
                val screenName = ScreenName(screenNameValue)
                val registry = occlusionAnalyzer.registry
                // Each flag is true only if the resolved rules hold that kind of rule. The rules
                // are resolved once per flag.
                OcclusionPreferences(
                    registry.resolveRules(screenName).viewLevel != null,
                    registry.resolveRules(screenName).fullScreen != null
                )
            } else {
                OcclusionPreferences(false, false)
            }

            // No snapshot provider is attached when there is no collector callback.
            val occlusionCollector = callback?.let { OcclusionSnapshotCollector(it) }

            // The collector id, name and value become the screen tag, occlusion screen name and
            // previous screen name. Compose components start empty, and the bitmap config is
            // always ARGB_8888.
            val request = FrameCaptureRequest(
                activity = activity,
                viewRoots = viewRoots,
                hasComposePopups = hasComposePopup(viewRoots),
                targetApi = Build.VERSION.SDK_INT,
                composeComponents = emptyList(),
                requirements = ResourceRequirements(captureWidth, captureHeight, Bitmap.Config.ARGB_8888),
                occlusionPreferences = preferences,
                screenTagName = occlusionCollectorId,
                occlusionScreenName = occlusionCollectorName,
                previousScreenName = occlusionCollectorValue,
                occlusionAliases = occlusions,
                occlusionSnapshotProvider = occlusionCollector,
                screenContextId = occlusionCallback,
                isScreenContextStable = onBlurryChanged,
            )

            // The returned tag is the one carried on the frame's own request.
            orchestrator.awaitCapture(request).fold(
                onSuccess = { frame -> Triple(frame.bitmap, frame.request.screenTagName, frame.returnCallback) },
                onFailure = { Triple(null, null, null) }
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of becoming a null
            // result.
            throw e
        } catch (e: Exception) {
            Triple<Bitmap?, String?, ((Bitmap) -> Unit)?>(null, null, null)
        }
    }
}
