/*
 * Bundles what one capture call needs: the activity, its window roots, target size requirements,
 * occlusion settings and screen names. Callers swap single fields through the data-class copy, for
 * example to replace requirements or the snapshot provider.
 */
package com.uxcam.screenshot.capture

import android.app.Activity
import android.view.View
import windows.WindowRoot

/**
 * Describes a single capture invocation.
 */
data class FrameCaptureRequest(
    val activity: Activity,
    val viewRoots: List<WindowRoot>,
    val scalingFactor: Float = 1.0f,
    val hasComposePopups: Boolean,
    val targetApi: Int,
    val composeComponents: List<Any>,
    val requirements: ResourceRequirements,
    val occlusionPreferences: OcclusionPreferences,
    val screenTagName: String?,
    val occlusionScreenName: String?,
    val previousScreenName: String?,
    val occlusionAliases: List<String>,
    val occlusionSnapshotProvider: CaptureMarker?,
    val screenContextId: Long?,
    val isScreenContextStable: Boolean,
) {
    /**
     * Read from the activity's window on every access rather than stored at construction.
     */
    val rootView: View get() = activity.window.decorView
    val windowRoots: List<WindowRoot> get() = viewRoots
}
