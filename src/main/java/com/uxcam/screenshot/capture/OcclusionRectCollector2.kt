package com.uxcam.screenshot.capture

import com.uxcam.screenshot.viewocclusion.ViewRoot

/**
 * Reads the sensitive-view registry for each view root of [request], maps the
 * registered entries to rectangles relative to the root bounds, and appends an
 * [OcclusionRootSnapshot] to [snapshots] for every root that produced any.
 *
 * Failures for a single view root are ignored so the remaining roots are still
 * processed.
 */
internal class OcclusionRectCollector2(
    private val request: FrameCaptureRequest,
    private val renderer: OcclusionRenderer,
    private val snapshots: MutableList<OcclusionRootSnapshot>,
) {
    fun collect() {
        for (viewRootEntry in request.viewRoots) {
            try {
                // Registry lookups are keyed by the root view of the entry's view, not by the
                // entry view itself.
                val rootView = viewRootEntry.view.rootView
                val entries = renderer.sensitiveViewRegistry.e(ViewRoot(rootView))
                // Roots with nothing registered add no snapshot and skip the size math.
                if (entries.isEmpty()) continue

                val rootBounds = viewRootEntry.bounds
                // Root size comes from the bounds, e.g. left 0 and right 1080 give 1080f.
                val rootWidth = (rootBounds.right - rootBounds.left).toFloat()
                val rootHeight = (rootBounds.bottom - rootBounds.top).toFloat()

                // Entries for which resolveViewOcclusion returns null are dropped.
                val entryRects = buildList {
                    for (registryEntry in entries) {
                        renderer.resolveViewOcclusion(registryEntry, viewRootEntry, rootWidth, rootHeight)
                            ?.let { add(it) }
                    }
                }

                // A root whose entries all resolved to null adds no snapshot.
                if (entryRects.isNotEmpty()) {
                    snapshots.add(OcclusionRootSnapshot(rootData = viewRootEntry, rects = entryRects))
                }
            } catch (e: Exception) {
            }
        }
    }
}
