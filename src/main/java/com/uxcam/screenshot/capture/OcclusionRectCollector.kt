package com.uxcam.screenshot.capture

import android.view.View
import androidx.appcompat.widget.r3_2
import app.support.SdkUtils
import com.uxcam.screenshot.occlusion.OcclusionRegistry
import com.uxcam.screenshot.viewocclusion.OcclusionDetector

/**
 * Gathers the inputs of an occlusion snapshot: the view-tree scan (helper + registry), the rules,
 * the WebView scanner and the renderer that builds the snapshot.
 */
internal class OcclusionRectCollector(
    val config: OcclusionRenderer,
    val occlusionHelper: SdkUtils?,
    val overlayManager: r3_2,
    val occlusionDetector: OcclusionRegistry?,
    val occlusionProvider: OcclusionDetector?,
) {
    /** WebView rects of every root of the request; null without a WebView scanner. */
    suspend fun fetchOcclusionRects(request: FrameCaptureRequest): List<WebViewRectSnapshot>? {
        val provider = occlusionProvider ?: return null
        val roots = ArrayList<View>()
        request.viewRoots.forEach { roots.add(it.view) }
        return provider.collectSnapshots(
            request.activity,
            roots,
            request.occlusionPreferences.occludeAllTextFields,
            WEB_SCAN_TIMEOUT_MS,
        )
    }

    companion object {
        private const val WEB_SCAN_TIMEOUT_MS = 500L

        @JvmStatic
        suspend fun fetchOcclusionRects(collector: OcclusionRectCollector, request: FrameCaptureRequest) =
            collector.fetchOcclusionRects(request)
    }
}
