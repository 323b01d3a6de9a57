package com.uxcam.screenshot.capture

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds an [OcclusionSnapshot] for a [FrameCaptureRequest].
 *
 * When an occlusion helper and an overlay manager are present, the view-tree occlusion
 * pass runs on the main thread first. With the new pipeline flag on and an occlusion
 * provider present, WebView rects are fetched and attached to the snapshot.
 */
internal class OcclusionSnapshotCollector(
    private val source: OcclusionRectCollector,
) : CaptureMarker {

    internal val pipeline: OcclusionRectCollector get() = source

    /**
     * Returns null when request data is missing or any step throws; cancellation propagates.
     */
    suspend fun buildSnapshot(request: FrameCaptureRequest): OcclusionSnapshot? =
        try {
            if (source.occlusionHelper != null && source.overlayManager != null) {
                // The view-tree pass must run on the main thread; immediate avoids re-dispatching
                // when already there.
                withContext(Dispatchers.Main.immediate) { occlusionViewCoroutine(request, source) }
            }
            // Stays null unless the flag is on and a provider exists.
            val webViewRects =
                if (FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled") &&
                    source.occlusionProvider != null
                ) {
                    source.fetchOcclusionRects(request)
                } else {
                    null
                }
            source.config.buildRequestData(request)
                ?.let { it.withWebViewRects(webViewRects) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Best-effort: any failure yields no snapshot.
            null
        }
}
