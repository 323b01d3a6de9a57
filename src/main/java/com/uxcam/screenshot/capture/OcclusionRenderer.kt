/*
 * Masks sensitive areas of a captured screenshot by filling rectangles on a Canvas drawn over the
 * frame. Collection methods read view geometry for the entries that sensitiveViewRegistry.e
 * returns for each window root, and for composables from the Accumulator, and pack the results
 * into an OcclusionSnapshot of window-relative and screen-relative rects. Drawing methods take
 * rects from that snapshot, the frame, the settings or the state holder and convert them to canvas
 * pixels with mapToCanvas or mapToRootCanvas. That conversion depends on whether the frame's
 * capture method is "PixelCopy" or "LegacyDraw". Per-view results are kept in a weak cache so that
 * a view whose geometry cannot be read reuses its last rect, and the state holder's queued rects
 * are cleared each time they are drawn.
 */
package com.uxcam.screenshot.capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.r3_2
import transition.CaptureSettings
import com.uxcam.screenaction.models.OccludeComposable
import com.uxcam.screenshot.ai.AITextOcclusionEngine
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOcclusion
import com.uxcam.screenshot.model.UXCamOverlay
import com.uxcam.screenshot.viewocclusion.SensitiveView
import com.uxcam.screenshot.viewocclusion.ViewRoot
import composeocclusion.Accumulator
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import occlusioncache.OcclusionCache
import app.lifecycle.CaptureReporter
import windows.WindowRoot
import screenshot.ScreenshotModule
import screenshotstate.MapStateHolder

/**
 * Holds the shared paints and the per-view rect cache. The snapshot built by the collection
 * methods is what carries view geometry to the drawing methods, which otherwise work only from the
 * request, the frame and the canvas.
 */
internal class OcclusionRenderer(
    val sensitiveViewRegistry: r3_2,
    private val composableOcclusionSource: Accumulator,
    private val screenshotStateHolder: MapStateHolder,
    val occlusionRulesRepository: OcclusionRulesRepository,
    val aiTextEngine: AITextOcclusionEngine?,
    val logger: CaptureReporter,
    val config: OcclusionConfig,
) {
    /**
     * Blur helper used by applyOcclusion for UXCamBlur; it receives the activity, the frame bitmap
     * and the blur settings.
     */
    val maskCache = OcclusionCache()
    /**
     * Fill for every masked rect. Its colour is read from config once, at construction, as an Int,
     * so later colour changes in config do not reach it.
     */
    val fillPaint = Paint().apply {
        color = config.occlusionColor
        style = Paint.Style.FILL
    }
    /**
     * Fixed light gray used to paint keyboard areas before the "Keyboard" label is drawn on top.
     */
    private val grayPaint = Paint().apply {
        color = 0xFFCCCCCC.toInt()
        style = Paint.Style.FILL
    }
    /**
     * Black anti-aliased 16px text for the keyboard label; its measureText, ascent and descent
     * drive the centring math in drawKeyboardLabel.
     */
    private val textPaint = Paint().apply {
        color = Color.BLACK
        isAntiAlias = true
        textSize = 16f
    }

    /**
     * Last snapshot resolved for each view, reused when a later read of that view's geometry
     * throws or reports zero size. Weak keys let an entry disappear once its view is collected,
     * and an entry is removed whenever the view is found hidden, under another root or outside its
     * window.
     */
    private val viewCache = WeakHashMap<View, OcclusionRectSnapshot>()

    /**
     * Builds a snapshot holding only the per-window view rects, with the main-thread switch done
     * inside collectWindowOcclusions. Content size is the display's pixel size, not the window's.
     */
    suspend fun buildRequestData(request: FrameCaptureRequest): OcclusionSnapshot {
        val roots = collectWindowOcclusions(request)
        val displayMetrics = request.activity.resources.displayMetrics
        return OcclusionSnapshot(
            roots = roots,
            contentWidth = displayMetrics.widthPixels.toFloat(),
            contentHeight = displayMetrics.heightPixels.toFloat(),
        )
    }

    /**
     * Builds the full snapshot on the calling thread: view rects per window root, composable rects
     * when includeAutoMasking is true, and the given web view rects passed through untouched.
     * Unlike collectWindowOcclusions, it does not switch to the main thread before reading view
     * geometry.
     */
    fun buildOcclusionRequest(
        request: FrameCaptureRequest,
        webViewRects: ArrayList<WebViewRectSnapshot>?,
        includeAutoMasking: Boolean,
    ): OcclusionSnapshot {
        val roots = request.viewRoots
        val beforeDrawRoots = mutableListOf<OcclusionRootSnapshot>()

        for (entry in roots) {
            try {
                val rootView = entry.view.rootView
                // Entries are looked up by the window's root view, and a root with none is skipped
                // before any size is computed.
                val registryEntries = sensitiveViewRegistry.e(ViewRoot(rootView))
                if (registryEntries.isEmpty()) continue

                // Root size comes from the window bounds; a zero or negative size turns off the
                // off-window check in resolveViewOcclusion.
                val rootWidth = (entry.bounds.right - entry.bounds.left).toFloat()
                val rootHeight = (entry.bounds.bottom - entry.bounds.top).toFloat()

                val rootOcclusions = mutableListOf<OcclusionRectSnapshot>()
                for (reg in registryEntries) {
                    resolveViewOcclusion(reg, entry, rootWidth, rootHeight)?.let { rootOcclusions.add(it) }
                }

                // A root whose entries all resolve to null adds nothing, and an exception for one
                // root skips only that root.
                if (rootOcclusions.isNotEmpty()) beforeDrawRoots.add(OcclusionRootSnapshot(entry, rootOcclusions))
            } catch (e: Exception) {
            }
        }

        val screenDimensions = request.activity.resources.displayMetrics

        val screenWidth = screenDimensions.widthPixels.toFloat()
        val screenHeight = screenDimensions.heightPixels.toFloat()

        // Composable rects are gathered only when auto masking is requested; otherwise
        // composeRects stays null.
        val afterDrawSnapshot = if (!includeAutoMasking) {
            null
        } else {
            // The accumulator is pointed at the current roots before it is queried, and any
            // failure there is treated as having no composables.
            val screenshotRegistrations: List<OccludeComposable>? = try {
                composableOcclusionSource.updateRoots(roots)
                composableOcclusionSource.occludeComposables()
            } catch (e: Exception) {
                null
            }
            if (!screenshotRegistrations.isNullOrEmpty()) {
                val results = mutableListOf<ComposeRectSnapshot>()
                for (item in screenshotRegistrations) {
                    // A composable whose view has been collected is kept, while one whose view is
                    // alive but under none of the requested roots is dropped.
                    val view = item.view.get()
                    if (view != null) {
                        val inRoots = try {
                            roots.any { view.rootView == it.view.rootView }
                        } catch (e: Exception) {
                            false
                        }
                        if (!inRoots) continue
                    }

                    // The absolute position is the local rect plus the parent offset; for example,
                    // x 10 with parentX 300 gives left 310.
                    val left = item.x + item.parentX
                    val top = item.y + item.parentY
                    val right = item.right + item.parentX
                    val bottom = item.bottom + item.parentY
                    // Rects lying entirely off the display are dropped. Touching an edge counts as
                    // off, so a rect whose bottom is exactly 0 is discarded.
                    if (bottom <= 0f || top >= screenHeight || right <= 0f || left >= screenWidth) {
                        continue
                    }
                    // The stored windowRect stays in local coordinates, and this flag tells
                    // drawOcclusionIfVisible whether the parent offset has to be applied later.
                    val hasOffset = item.parentX != 0f || item.parentY != 0f

                    results.add(
                        ComposeRectSnapshot(
                            identifier = item.identifier,
                            windowRect = RectF(
                                item.x,
                                item.y,
                                item.right,
                                item.bottom,
                            ),
                            parentX = item.parentX,
                            parentY = item.parentY,
                            hasParentOffset = hasOffset,
                            viewRef = item.view,
                        )
                    )
                }
                // An empty result is stored as null, the same value used when masking is off or
                // the query failed.
                if (results.isNotEmpty()) results else null
            } else {
                null
            }
        }

        return OcclusionSnapshot(
            roots = beforeDrawRoots,
            composeRects = afterDrawSnapshot,
            webViewRects = webViewRects,
            contentWidth = screenWidth,
            contentHeight = screenHeight,
        )
    }

    /**
     * Turns one entry into window-relative and screen-relative rects, or returns null. A rect is
     * produced only for a view that is shown, VISIBLE and under the given root. On success the
     * result is cached in viewCache; on the null paths for a hidden or off-window view, the cache
     * entry is removed.
     */
    fun resolveViewOcclusion(
        sensitiveView: SensitiveView,
        rootEntry: WindowRoot,
        rootWidth: Float,
        rootHeight: Float,
    ): OcclusionRectSnapshot? {
        val view = sensitiveView.view
        // isShown also requires every ancestor to be visible and the view to be attached, so a
        // VISIBLE view inside a GONE parent is skipped.
        if (view.isShown && view.visibility == View.VISIBLE && view.rootView == rootEntry.view.rootView) {
            val locOnScreen = IntArray(2)
            val locInWindow = IntArray(2)
            val targetRoot = rootEntry.view.rootView
            val viewWidth: Int
            val viewHeight: Int
            // Both location reads and the size are taken together. If any of them throws, the last
            // cached rect for this view is returned, which may be null.
            try {
                view.getLocationOnScreen(locOnScreen)
                view.getLocationInWindow(locInWindow)
                targetRoot.getLocationOnScreen(IntArray(2))
                viewWidth = view.width
                viewHeight = view.height
            } catch (e: Throwable) {
                // Fall back to the last known position of this view.
                return viewCache[view]
            }

            // A zero-size view also falls back to the cached rect instead of producing an empty
            // mask.
            if (viewWidth <= 0 || viewHeight <= 0) return viewCache[view]

            // The off-window test runs only when the root has a positive size. For a 1080x2340
            // root, a view at window x 1100 is outside, so it is evicted and null is returned.
            if (rootWidth > 0f && rootHeight > 0f) {
                val windowCheck = RectF(
                    locInWindow[0].toFloat(),
                    locInWindow[1].toFloat(),
                    viewWidth + locInWindow[0].toFloat(),
                    viewHeight + locInWindow[1].toFloat(),
                )
                if (isOutsideBounds(windowCheck, rootWidth, rootHeight)) {
                    viewCache.remove(view)
                    return null
                }
            }

            // The screen rect is later used for overlap checks against other windows and for
            // PixelCopy drawing of views that sit in other windows.
            val absoluteScreenRect = RectF(
                locOnScreen[0].toFloat(),
                locOnScreen[1].toFloat(),
                (locOnScreen[0] + viewWidth).toFloat(),
                (locOnScreen[1] + viewHeight).toFloat(),
            )
            val windowRect = RectF(
                locInWindow[0].toFloat(),
                locInWindow[1].toFloat(),
                (locInWindow[0] + viewWidth).toFloat(),
                (locInWindow[1] + viewHeight).toFloat(),
            )
            // The class name only feeds the snapshot's viewClassName, and "unknown" is used if
            // reading it fails.
            val identifier = runCatching { view.javaClass.name }.getOrDefault("unknown")
            // The id comes from the view instance's identity hash rather than from its resource
            // id.
            val snapshot = OcclusionRectSnapshot(
                viewId = System.identityHashCode(view),
                localRect = windowRect,
                globalRect = absoluteScreenRect,
                source = sensitiveView.source.name,
                viewClassName = identifier,
            )
            // Caching after each success is what lets a later failed or zero-size read reuse this
            // rect.
            viewCache[view] = snapshot
            return snapshot
        }

        // Reached when the view is hidden or belongs to another root; removing the entry stops a
        // stale rect from being reused.
        viewCache.remove(view)
        return null
    }

    /**
     * Draws the per-window view rects. It first drops rects that are almost fully covered by an
     * opaque window listed later in request.viewRoots or by the keyboard, then converts each
     * remaining rect to canvas space and fills it.
     */
    suspend fun drawComposableOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
        snapshot: OcclusionSnapshot?,
    ) {
        val captureMethod = frame.metadata.captureMethod
        // Roots come from the passed snapshot, else the frame's own snapshot, else a fresh
        // collection on the main thread. An empty list at one level falls through to the next.
        val rootEntries = snapshot?.roots
            ?.takeIf { it.isNotEmpty() }
            ?: frame.occlusionSnapshot?.roots?.takeIf { it.isNotEmpty() }
            ?: collectWindowOcclusions(request)
        // Keyboard rects are only consulted for input-method overlays; if loading them fails, no
        // keyboard rect can hide a view.
        val keyboardRects = try {
            loadExcludedRects(request)
        } catch (e: Throwable) {
            emptyList()
        }

        val visibleEntries = if (rootEntries.isEmpty()) {
            emptyList()
        } else {
            val roots = request.viewRoots
            val result = ArrayList<OcclusionRootSnapshot>()
            for (rootEntry in rootEntries) {
                val rootData = rootEntry.rootData
                val kept = ArrayList<OcclusionRectSnapshot>()
                candidates@ for (candidate in rootEntry.rects) {
                    val screenRect = candidate.globalRect
                    if (screenRect.isEmpty) continue
                    // The root's position in viewRoots decides which windows count as overlays:
                    // only entries after it are checked. If the root is not in the list, the rect
                    // is kept without any checks.
                    val rootIndex = roots.indexOfFirst { it.view.rootView == rootData.view.rootView }
                    if (rootIndex != -1) {
                        // The token of the root's window is compared with each overlay's token to
                        // decide whether both belong to one window group; it is null if it cannot
                        // be read.
                        val rootToken = try {
                            rootData.layoutParams.token
                        } catch (e: Throwable) {
                            null
                        }
                        // Opaque windows stacked above this root (or the keyboard) hide views they cover
                        // almost completely, so such rects are not drawn.
                        for (index in rootIndex + 1 until roots.size) {
                            val overlay = roots[index]
                            val params = overlay.layoutParams
                            // Only a solid ColorDrawable background with alpha 255 makes an
                            // overlay count as opaque. No background, a translucent colour or any
                            // other drawable lets the rect through.
                            val background = overlay.view.background ?: continue
                            val colorDrawable = background as? ColorDrawable
                            if (colorDrawable == null || colorDrawable.alpha != 255) continue
                            val type = try {
                                params.type
                            } catch (e: Throwable) {
                                0
                            }
                            // A type of 0 (also used when the type cannot be read) and a
                            // base-application window on this same root are not treated as
                            // covering windows.
                            if (type == 0 ||
                                (type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION &&
                                    overlay.view.rootView == rootData.view.rootView)
                            ) {
                                continue
                            }
                            val overlayToken = try {
                                params.token
                            } catch (e: Throwable) {
                                null
                            }
                            // A missing token on either side counts as the same group; only two
                            // known, different tokens separate the windows.
                            val sameWindowGroup = rootToken == null || overlayToken == null || rootToken === overlayToken
                            // With PixelCopy, overlays from a different window group are ignored.
                            if (captureMethod == "PixelCopy" && !sameWindowGroup) continue

                            // Keyboard windows are judged by the detected keyboard rects rather
                            // than by their own bounds.
                            val isInputMethod = try {
                                params.type == WindowManager.LayoutParams.TYPE_INPUT_METHOD ||
                                    params.type == WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG
                            } catch (e: Throwable) {
                                false
                            }
                            // Coverage is the overlap area divided by the candidate's area. For a
                            // 100x100 view, a 99x100 overlap gives 0.99 and hides it, while a
                            // 97x100 overlap gives 0.97 and keeps it.
                            val area = screenRect.width() * screenRect.height()
                            if (!isInputMethod) {
                                val intersection = RectF()
                                // setIntersect returns false when the rects do not overlap, so a
                                // disjoint overlay never hides the view.
                                if (intersection.setIntersect(screenRect, RectF(overlay.bounds)) && area > 0f &&
                                    intersection.width() * intersection.height() / area >= 0.98f
                                ) {
                                    continue@candidates
                                }
                            } else if (keyboardRects.isNotEmpty() && area > 0f &&
                                keyboardRects.any { keyboardRect ->
                                    val intersection = RectF()
                                    intersection.setIntersect(screenRect, keyboardRect) &&
                                        intersection.width() * intersection.height() / area >= 0.98f
                                }
                            ) {
                                continue@candidates
                            }
                        }
                    }
                    kept.add(candidate)
                }
                // Roots left with no rects after filtering are dropped from the drawing list.
                if (kept.isNotEmpty()) result.add(OcclusionRootSnapshot(rootData, kept))
            }
            result
        }

        for (rootEntry in visibleEntries) {
            val registryEntry = rootEntry.rootData
            val decorView = request.activity.window.decorView
            val inOtherWindow = registryEntry.view.rootView != decorView.rootView
            // The root size comes from the decor window's bounds, falling back to the canvas size,
            // and is the same for every root.
            val rootDimensions = getRootViewSize(request, canvas.width.toFloat(), canvas.height.toFloat())
            val rootWidth = rootDimensions.first
            val rootHeight = rootDimensions.second

            for (candidate in rootEntry.rects) {
                val windowRect = candidate.localRect
                // The window rect is tested against the decor window's size, not against the size
                // of its own root.
                if (isOutsideBounds(windowRect, rootWidth, rootHeight)) {
                    continue
                }

                // Under PixelCopy, a rect in a different window is placed by its screen rect
                // relative to the decor window. Otherwise its window rect is mapped with its own
                // root as the offset source.
                val mappedRect = if (captureMethod == "PixelCopy" && inOtherWindow) {
                    mapToRootCanvas(candidate.globalRect, canvas, request)
                } else {
                    mapToCanvas(windowRect, canvas, registryEntry, request, captureMethod)
                }
                canvas.drawRect(mappedRect, fillPaint)
            }
        }
    }

    /**
     * Fills every region and rect listed in the capture settings, each taken in the view roots'
     * bounds coordinates and mapped relative to the decor window by mapToRootCanvas. A failure on
     * one item skips only that item.
     */
    fun drawRegionOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
        settings: CaptureSettings,
    ) {
        for (region in settings.regions) {
            try {
                val rect = mapToRootCanvas(RectF(region.rect), canvas, request)
                canvas.drawRect(rect, fillPaint)
            } catch (e: Exception) {
            }
        }

        for (rect in settings.rects) {
            try {
                val mappedRect = mapToRootCanvas(RectF(rect), canvas, request)
                canvas.drawRect(mappedRect, fillPaint)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Performs the same per-root collection as buildOcclusionRequest, but on the main thread.
     * Dispatchers.Main.immediate runs the block at once when already on the main thread and
     * dispatches it otherwise; a failure for one root skips that root.
     */
    suspend fun collectWindowOcclusions(
        request: FrameCaptureRequest,
    ): List<OcclusionRootSnapshot> {
        val results = ArrayList<OcclusionRootSnapshot>()
        withContext(Dispatchers.Main.immediate) {
            for (rootEntry in request.viewRoots) {
                try {
                    val sensitiveViews = sensitiveViewRegistry.e(ViewRoot(rootEntry.view.rootView))
                    if (sensitiveViews.isEmpty()) continue

                    val rootWidth = (rootEntry.bounds.right - rootEntry.bounds.left).toFloat()
                    val rootHeight = (rootEntry.bounds.bottom - rootEntry.bounds.top).toFloat()

                    val snapshots = mutableListOf<OcclusionRectSnapshot>()
                    for (sensitiveView in sensitiveViews) {
                        resolveViewOcclusion(sensitiveView, rootEntry, rootWidth, rootHeight)?.let { snapshots.add(it) }
                    }
                    if (snapshots.isNotEmpty()) results.add(OcclusionRootSnapshot(rootEntry, snapshots))
                } catch (e: Exception) {
                }
            }
        }
        return results
    }

    /**
     * Returns keyboard rects shifted by the left and top bounds of the view root holding the
     * activity's decor view. For example, a root at top 100 moves a keyboard rect at top 1500 to
     * 1600; with no matching root, no shift is applied. Any failure, or an empty detector result,
     * yields an empty list.
     */
    suspend fun loadExcludedRects(request: FrameCaptureRequest): List<RectF> {
        return try {
            val keyboardDetector = ScreenshotModule.instance.keyboardDetector()
            // The detector is queried on the main thread, and the early return below exits the
            // whole function with an empty list.
            val rects = withContext(Dispatchers.Main.immediate) { keyboardDetector.keyboardRects(request) }
            if (rects.isEmpty()) return emptyList()

            val decorView = request.activity.window.decorView
            val rootEntry = request.viewRoots.firstOrNull { it.view.rootView == decorView.rootView }
            val offsetX = rootEntry?.bounds?.left?.toFloat() ?: 0f
            val offsetY = rootEntry?.bounds?.top?.toFloat() ?: 0f
            rects.map { rect ->
                RectF(rect.left + offsetX, rect.top + offsetY, rect.right + offsetX, rect.bottom + offsetY)
            }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    /**
     * Fills the web view rects carried in the snapshot, drawing nothing when the snapshot or its
     * web rects are absent or empty. An exception stops drawing all remaining web rects.
     */
    fun drawSensitiveRects(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
        snapshot: OcclusionSnapshot?,
    ) {
        try {
            val webRects = snapshot?.webViewRects ?: return
            if (webRects.isEmpty()) return
            val captureMethod = frame.metadata.captureMethod

            for (webRect in webRects) {
                for (sample in webRect.rects) {
                    // PixelCopy and unrecognised methods map the rect relative to the decor
                    // window. LegacyDraw first makes it relative to the window it best overlaps,
                    // and mapToCanvas then adds that window's origin back before scaling.
                    when (captureMethod) {
                        "PixelCopy" -> mapToRootCanvas(sample, canvas, request)
                        "LegacyDraw" -> {
                            // For example, a sample at top 500 in a window whose bounds start at
                            // top 200 becomes top 300 locally. With no windows at all, the sample
                            // is used unchanged and mapToCanvas gets no offset.
                            val bestRoot = sample.let { findOverlappingWindow(it, request.viewRoots) }
                            val localRect = if (bestRoot != null) {
                                val seedRect = bestRoot.bounds
                                RectF(
                                    sample.left - seedRect.left,
                                    sample.top - seedRect.top,
                                    sample.right - seedRect.left,
                                    sample.bottom - seedRect.top
                                )
                            } else {
                                sample
                            }
                            mapToCanvas(localRect, canvas, bestRoot, request, captureMethod)
                        }
                        else -> mapToRootCanvas(sample, canvas, request)
                    }.also { drawRect ->
                        canvas.drawRect(drawRect, fillPaint)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Draws the rects queued in the state holder's occludeRects and then clears the list, so each
     * queued batch is consumed by one call. The list is also cleared when it held nothing, and
     * after a failure partway through.
     */
    fun drawCachedRects(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
    ) {
        val stateHolder = screenshotStateHolder
        val rects = stateHolder.occludeRects
        if (!rects.isNullOrEmpty()) {
            try {
                val captureMethod = frame.metadata.captureMethod
                for (rect in rects) {
                    // Null entries and rects whose right or bottom is at or below 0 are skipped. A
                    // rect that is partly on screen, such as left -10 with right 20, is kept and
                    // clamped when mapped.
                    if (rect == null || rect.right <= 0 || rect.bottom <= 0) continue
                    val rectF = RectF(rect)
                    val seedRect = findOverlappingWindow(rectF, request.viewRoots)
                    val decorView = request.activity.window.decorView
                    // Only PixelCopy rects whose best window is not the decor window go through
                    // mapToRootCanvas; every other rect uses mapToCanvas with the best window as
                    // the offset source.
                    val inOtherWindow = seedRect != null && seedRect.view.rootView != decorView.rootView
                    val mappedRect = if (captureMethod == "PixelCopy" && inOtherWindow) {
                        mapToRootCanvas(rectF, canvas, request)
                    } else {
                        mapToCanvas(
                            windowRect = rectF,
                            canvas = canvas,
                            seedRect = seedRect,
                            request = request,
                            captureMethod = captureMethod,
                        )
                    }
                    canvas.drawRect(mappedRect, fillPaint)
                }
            } catch (e: Exception) {
            } finally {
                stateHolder.occludeRects.clear()
            }
        } else {
            stateHolder.occludeRects.clear()
        }
    }

    /**
     * Paints detected keyboard areas gray with a "Keyboard" label, and draws nothing when the
     * activity window has FLAG_SECURE set. If anything throws, it falls back to drawKeyboardArea,
     * which estimates a bottom strip from the keyboard height.
     */
    suspend fun drawDetectedRects(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
    ) {
        try {
            val activity = request.activity
            // The bitwise and is nonzero only when the FLAG_SECURE bit is set in the window
            // attributes.
            val isSecure = (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
            if (isSecure) return

            val keyboardDetector = ScreenshotModule.instance.keyboardDetector()
            val occlusions = withContext(Dispatchers.Main.immediate) { keyboardDetector.keyboardRects(request) }
            if (occlusions.isEmpty()) return

            val captureMethod = frame.metadata.captureMethod
            for (occlusion in occlusions) {
                val rectF = RectF(occlusion)
                val mappedRect = mapToCanvas(
                    windowRect = rectF,
                    canvas = canvas,
                    seedRect = findOverlappingWindow(rectF, request.viewRoots),
                    request = request,
                    captureMethod = captureMethod,
                )
                // Gray is painted first and the label after it, so the label stays visible.
                canvas.drawRect(mappedRect, grayPaint)
                drawKeyboardLabel(canvas, mappedRect)
            }
        } catch (e: Exception) {
            // This fallback can also run after some keyboard rects have already been painted.
            drawKeyboardArea(canvas, request)
        }
    }

    /**
     * Fills a full-width strip at the bottom of the canvas, as tall as the reported keyboard
     * height scaled to canvas pixels. A height of zero or less draws nothing, and any failure,
     * including a missing content view, draws nothing.
     */
    suspend fun drawKeyboardArea(canvas: Canvas, request: FrameCaptureRequest) {
        try {
            // The !! throws when android.R.id.content is not found, and the catch turns that into
            // no drawing.
            val rootView = request.activity.findViewById<View>(android.R.id.content)!!.rootView
            val keyboardDetector = ScreenshotModule.instance.keyboardDetector()
            val keyboardHeight = withContext(Dispatchers.Main.immediate) { keyboardDetector.keyboardHeight(request) }
            if (keyboardHeight <= 0) return

            val canvasWidth = canvas.width.toFloat()
            val canvasHeight = canvas.height.toFloat()
            val viewHeight = if (rootView.height > 0) rootView.height else canvas.height
            // For example, a canvas 1170 high over a root view 2340 high gives a scale of 0.5, so
            // an 800 px keyboard starts at 1170 - 400 = 770. A root height of 0 falls back to the
            // canvas height, giving a scale of 1.
            val scale = if (viewHeight > 0) canvasHeight / viewHeight else 1f
            // The keyboard covers the bottom of the screen, scaled from view to canvas pixels.
            val top = (canvasHeight - (keyboardHeight * scale).toInt()).coerceAtLeast(0f)
            val keyboardRect = RectF(0f, top, canvasWidth, canvasHeight)
            canvas.drawRect(keyboardRect, grayPaint)
            drawKeyboardLabel(canvas, keyboardRect)
        } catch (e: Exception) {
        }
    }

    /**
     * Centres the "Keyboard" label inside the rect using textPaint metrics.
     */
    fun drawKeyboardLabel(canvas: Canvas, rect: RectF) {
        val left = rect.left
        val right: Float = rect.right
        val top = rect.top
        val bottom = rect.bottom
        // The horizontal start is the centre minus half the text width. The baseline is the centre
        // minus the average of descent and ascent; since ascent is negative, this moves it down,
        // so ascent -15 and descent 4 give a downward shift of 5.5.
        canvas.drawText(
            "Keyboard",
            (left + right) / 2f - textPaint.measureText("Keyboard") / 2f,
            (top + bottom) / 2f - (textPaint.descent() + textPaint.ascent()) / 2f,
            textPaint,
        )
    }

    /**
     * Applies one whole-frame occlusion. AI text masking runs only when it is enabled in config
     * and an engine exists. That masking and the blur both run on Dispatchers.Default, while an
     * overlay simply fills the whole canvas with its colour.
     */
    suspend fun applyOcclusion(
        canvas: Canvas,
        bitmap: Bitmap,
        occlusion: UXCamOcclusion,
        activity: Activity,
    ) {
        when (occlusion) {
            is UXCamAITextOcclusion -> {
                if (config.enableAITextOcclusion && aiTextEngine != null) {
                    withContext(Dispatchers.Default) { drawTextOcclusions(bitmap, occlusion, canvas) }
                }
            }
            is UXCamBlur -> {
                withContext(Dispatchers.Default) { maskCache.blur(activity, bitmap, occlusion) }
            }
            is UXCamOverlay -> {
                canvas.drawColor(occlusion.color)
            }
        }
    }

    /**
     * Copies the frame with its capture time moved by offset milliseconds and occlusionApplied set
     * to true. The bitmap, snapshot, rects and returnToPool are the same references as in the
     * original frame.
     */
    fun withTimeOffset(frame: CapturedFrame, offset: Long): CapturedFrame = CapturedFrame(
        bitmap = frame.bitmap,
        timestamp = frame.timestamp,
        metadata = FrameMetadata(
            captureMethod = frame.metadata.captureMethod,
            captureTimeMs = frame.metadata.captureTimeMs + offset,
            screenDensity = frame.metadata.screenDensity,
            orientation = frame.metadata.orientation,
            occlusionApplied = true,
        ),
        crossPlatformOcclusionRects = frame.crossPlatformOcclusionRects,
        occlusionSnapshot = frame.occlusionSnapshot,
        returnToPool = frame.returnToPool,
    )

    /**
     * Returns the first value that is non-null and not blank, trimmed. For (null, "  ", " id ") it
     * returns "id", and it returns null when all values are null or blank.
     */
    fun firstNonBlank(vararg values: String?): String? = values
        .firstNotNullOfOrNull { it?.takeIf { value -> value.isNotBlank() }?.trim() }

    /**
     * Draws composable rects, either from the given snapshot list or, when that list is null, from
     * a fresh query of the accumulator against the request's roots. Both paths go through
     * drawOcclusionIfVisible, and any exception stops all remaining composable drawing.
     */
    fun applyOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
        composeRects: List<ComposeRectSnapshot>?,
    ) {
        val registry = composableOcclusionSource
        try {
            val captureMethod = frame.metadata.captureMethod
            val decorView = request.activity.window.decorView
            val rootDimensions = getRootViewSize(
                request,
                canvas.width.toFloat(),
                canvas.height.toFloat(),
            )
            val rootWidth = rootDimensions.first
            val rootHeight = rootDimensions.second

            // An empty non-null list draws nothing and does not fall back to a live query.
            if (composeRects != null) {
                for (rect in composeRects) {
                    val view = rect.viewRef?.get()
                    drawOcclusionIfVisible(
                        canvas, request, captureMethod, decorView, rootWidth, rootHeight,
                        view, rect.windowRect.left, rect.windowRect.top, rect.windowRect.right,
                        rect.windowRect.bottom, rect.parentX, rect.parentY, rect.hasParentOffset,
                    )
                }
            } else {
                registry.updateRoots(request.viewRoots)
                val items = registry.occludeComposables()
                for (item in items) {
                    drawOcclusionIfVisible(
                        canvas, request, captureMethod, decorView, rootWidth, rootHeight,
                        item.view.get(), item.x, item.y, item.right,
                        item.bottom, item.parentX, item.parentY,
                        item.parentX != 0f || item.parentY != 0f,
                    )
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Maps one composable rect to the canvas and fills it. It skips rects whose window cannot be
     * found and rects lying outside the decor window's size.
     */
    fun drawOcclusionIfVisible(
        canvas: Canvas,
        request: FrameCaptureRequest,
        captureMethod: String,
        decorView: View,
        rootWidth: Float,
        rootHeight: Float,
        anchorView: View?,
        localLeft: Float,
        localTop: Float,
        localRight: Float,
        localBottom: Float,
        parentX: Float,
        parentY: Float,
        hasOffset: Boolean,
    ) {
        val seedRect = if (anchorView != null) {
            request.viewRoots.firstOrNull { anchorView.rootView == it.view.rootView }
        } else {
            null
        }

        // A live anchor view that belongs to none of the requested roots means nothing is drawn.
        if (anchorView != null && seedRect == null) return
        // A rect with a parent offset needs its window's origin to be placed, so it is skipped
        // when there is no anchor view.
        if (hasOffset && anchorView == null) return

        val inOtherWindow = seedRect != null && seedRect.view.rootView != decorView.rootView
        val absoluteRect = RectF(
            localLeft + parentX,
            localTop + parentY,
            localRight + parentX,
            localBottom + parentY,
        )

        // When the rect has an offset and is not in another window, the absolute rect is made
        // relative to the seed window; local top 20, parentY 300 and a window top of 100 give 220.
        // Otherwise the local rect is used as it is.
        val candidateRect = if (hasOffset && !inOtherWindow) {
            val offsetX = seedRect?.bounds?.left?.toFloat() ?: 0f
            val offsetY = seedRect?.bounds?.top?.toFloat() ?: 0f
            RectF(
                absoluteRect.left - offsetX,
                absoluteRect.top - offsetY,
                absoluteRect.right - offsetX,
                absoluteRect.bottom - offsetY,
            )
        } else {
            RectF(localLeft, localTop, localRight, localBottom)
        }

        // The rect is culled against the decor window's size, and edges touching 0 or the far side
        // count as outside.
        if (candidateRect.bottom <= 0f || candidateRect.top >= rootHeight || candidateRect.right <= 0f || candidateRect.left >= rootWidth) {
            return
        }

        // Under PixelCopy, rects in other windows use the absolute rect relative to the decor
        // window. All other rects go through mapToCanvas with the seed window as the offset
        // source.
        val drawRect = if (captureMethod == "PixelCopy" && inOtherWindow) {
            mapToRootCanvas(absoluteRect, canvas, request)
        } else {
            mapToCanvas(candidateRect, canvas, seedRect, request, captureMethod)
        }

        canvas.drawRect(drawRect, fillPaint)
    }

    /**
     * Draws the frame's cross-platform rects, skipping those whose right or bottom is at or below
     * 0; an exception stops the rest. Under PixelCopy each rect is mapped relative to the decor
     * window's origin. Otherwise that origin is subtracted and passed as the seed, so mapToCanvas
     * adds it back for LegacyDraw but leaves the rect shifted for other methods.
     */
    fun drawRectOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
    ) {
        val rects = frame.crossPlatformOcclusionRects
        if (rects.isEmpty()) return

        try {
            val captureMethod = frame.metadata.captureMethod
            val activity = request.activity
            val roots = request.viewRoots
            val decorView = activity.window.decorView
            // This is the view root holding the decor view; when it is null, the offsets below
            // stay at 0.
            val seedEntry = roots.firstOrNull { entry -> entry.view.rootView == decorView.rootView }

            for (rect in rects) {
                if (rect.right <= 0 || rect.bottom <= 0) continue
                val rectF = RectF(rect)
                val seedRect = findOverlappingWindow(rectF, roots)
                if (seedRect != null && seedRect.view.rootView != decorView.rootView) {
                    // cross-window overlay
                }

                val mappedRect = if (captureMethod == "PixelCopy") {
                    mapToRootCanvas(rectF, canvas, request)
                } else {
                    val offsetX = seedEntry?.bounds?.left?.toFloat() ?: 0f
                    val offsetY = seedEntry?.bounds?.top?.toFloat() ?: 0f
                    val adjusted = RectF(
                        rectF.left - offsetX,
                        rectF.top - offsetY,
                        rectF.right - offsetX,
                        rectF.bottom - offsetY,
                    )
                    mapToCanvas(adjusted, canvas, seedEntry, request, captureMethod)
                }
                canvas.drawRect(mappedRect, fillPaint)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Converts a window-relative rect to canvas pixels. A reference size is chosen by capture
     * method and scaled onto the canvas, with LegacyDraw adding the seed window's origin first.
     * The result is clamped to the canvas and never left empty.
     */
    fun mapToCanvas(
        windowRect: RectF,
        canvas: Canvas,
        seedRect: WindowRoot?,
        request: FrameCaptureRequest,
        captureMethod: String,
    ): RectF {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        var rootWidth: Float
        var rootHeight: Float
        // PixelCopy uses the decor window's size, and LegacyDraw uses the furthest right and
        // bottom edges over all roots. Any other method, or LegacyDraw with no roots, uses the
        // canvas size, giving a scale of 1.
        when {
            captureMethod == "PixelCopy" -> {
                val dims = getRootViewSize(request, canvasWidth, canvasHeight)
                rootWidth = dims.first
                rootHeight = dims.second
                val canvasLandscape = canvasWidth > canvasHeight
                val rootLandscape = rootWidth > rootHeight

                // If root and canvas disagree on orientation, for example a 1080x2340 root with a
                // 2340x1080 canvas, the canvas size is used, giving a scale of 1 instead of
                // stretching across axes.
                if (rootLandscape != canvasLandscape) {
                    rootWidth = canvasWidth
                    rootHeight = canvasHeight
                }
            }

            // For example, roots whose bounds end at (1080, 2340) and (1080, 2400) give a
            // reference size of 1080x2400.
            captureMethod == "LegacyDraw" && request.viewRoots.isNotEmpty() -> {
                var maxRight = 0
                var maxBottom = 0
                for (rootEntry in request.viewRoots) {
                    maxRight = max(maxRight, rootEntry.bounds.right)
                    maxBottom = max(maxBottom, rootEntry.bounds.bottom)
                }
                rootWidth = maxRight.toFloat()
                rootHeight = maxBottom.toFloat()
            }

            else -> {
                rootWidth = canvasWidth
                rootHeight = canvasHeight
            }
        }

        // A non-positive reference size gives a scale of 1. A 540x1170 canvas over a 1080x2340
        // root gives 0.5, so (100, 200, 300, 400) becomes (50, 100, 150, 200).
        val scaleX = if (rootWidth > 0f) canvasWidth / rootWidth else 1f
        val scaleY = if (rootHeight > 0f) canvasHeight / rootHeight else 1f
        // Under LegacyDraw, the seed window's left and top are added before scaling; a null seed
        // adds nothing.
        val adjustedRect = if (captureMethod == "LegacyDraw") {
            val offsetX = seedRect?.bounds?.left?.toFloat() ?: 0f
            val offsetY = seedRect?.bounds?.top?.toFloat() ?: 0f
            RectF(
                (windowRect.left + offsetX) * scaleX,
                (windowRect.top + offsetY) * scaleY,
                (windowRect.right + offsetX) * scaleX,
                (windowRect.bottom + offsetY) * scaleY,
            )
        } else {
            RectF(
                windowRect.left * scaleX,
                windowRect.top * scaleY,
                windowRect.right * scaleX,
                windowRect.bottom * scaleY,
            )
        }
        // Each edge is clamped into the canvas on its own, which can collapse a rect lying off one
        // side to zero width or height.
        var safeLeft = adjustedRect.left.coerceIn(0f, canvasWidth)
        var safeTop = adjustedRect.top.coerceIn(0f, canvasHeight)
        var safeRight = adjustedRect.right.coerceIn(0f, canvasWidth)
        var safeBottom = adjustedRect.bottom.coerceIn(0f, canvasHeight)
        // After clamping, right is never left of left and bottom is never above top.
        if (safeRight < safeLeft) safeRight = safeLeft
        if (safeBottom < safeTop) safeBottom = safeTop

        // A rect collapsed by clamping is widened to its scaled size (at least one pixel) around its position.
        if (safeRight == safeLeft || safeBottom == safeTop) {
            // The size comes from the unclamped rect, scaled, and is kept between 1 pixel and the
            // canvas size.
            var width = (windowRect.right - windowRect.left).coerceAtLeast(0f) * scaleX
            var height = (windowRect.bottom - windowRect.top).coerceAtLeast(0f) * scaleY
            if (width < 1f) width = 1f
            if (width > canvasWidth) width = canvasWidth
            if (height < 1f) height = 1f
            if (height > canvasHeight) height = canvasHeight
            if (safeRight == safeLeft) {
                // For example, (-50, 10, -20, 30) at scale 1 clamps to left = right = 0. A width
                // of 30 then gives left (0 - 15) clamped to 0 and right 30, so a 30 px bar hugs
                // the left edge.
                safeLeft = (safeLeft - width / 2f).coerceIn(0f, canvasWidth - width)
                safeRight = safeLeft + width
            }
            if (safeBottom == safeTop) {
                safeTop = (safeTop - height / 2f).coerceIn(0f, canvasHeight - height)
                safeBottom = safeTop + height
            }
        }

        return RectF(safeLeft, safeTop, safeRight, safeBottom)
    }

    /**
     * Maps a rect given in the same coordinates as the view roots' bounds onto the canvas,
     * relative to the view root holding the activity's decor view. If no root matches, the rect is
     * returned unchanged, with neither scaling nor clamping.
     */
    fun mapToRootCanvas(
        rootRect: RectF,
        canvas: Canvas,
        request: FrameCaptureRequest,
    ): RectF {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()
        // peekDecorView returns null when no decor view exists yet, and only then is
        // window.decorView read.
        val activeEntry = request.activity.window.peekDecorView()
            ?: request.activity.window.decorView
        val targetEntry = request.viewRoots.firstOrNull { it.view.rootView == activeEntry.rootView }
            ?: return rootRect

        val offsetX = targetEntry.bounds.left.toFloat()
        val offsetY = targetEntry.bounds.top.toFloat()
        val rootWidth = (targetEntry.bounds.right - targetEntry.bounds.left).toFloat()
        val rootHeight = (targetEntry.bounds.bottom - targetEntry.bounds.top).toFloat()

        // For example, root bounds (0, 100, 1080, 2440) with a 540x1170 canvas give a scale of
        // 0.5, so (0, 300, 200, 500) becomes (0, 100, 100, 200).
        val scaleX = if (rootWidth > 0f) canvasWidth / rootWidth else 1f
        val scaleY = if (rootHeight > 0f) canvasHeight / rootHeight else 1f
        val scaledRect = RectF(
            (rootRect.left - offsetX) * scaleX,
            (rootRect.top - offsetY) * scaleY,
            (rootRect.right - offsetX) * scaleX,
            (rootRect.bottom - offsetY) * scaleY,
        )

        val clampedLeft = scaledRect.left.coerceIn(0f, canvasWidth)
        val clampedTop = scaledRect.top.coerceIn(0f, canvasHeight)
        val clampedRight = scaledRect.right.coerceIn(0f, canvasWidth)
        val clampedBottom = scaledRect.bottom.coerceIn(0f, canvasHeight)

        // Clamping may leave a zero-width or zero-height rect; unlike mapToCanvas, no minimum size
        // is restored.
        return RectF(
            clampedLeft,
            clampedTop,
            if (clampedRight < clampedLeft) clampedLeft else clampedRight,
            if (clampedBottom < clampedTop) clampedTop else clampedBottom,
        )
    }

    /**
     * Returns the size of the view root holding the decor view, taken from its bounds. The
     * fallback pair is returned when no root matches, when either side is not positive, or on any
     * exception.
     */
    fun getRootViewSize(request: FrameCaptureRequest, fallbackWidth: Float, fallbackHeight: Float): Pair<Float, Float> {
        try {
            val activity = request.activity
            val window = activity.window
            var decorView = window.peekDecorView()
            if (decorView == null) {
                decorView = window.decorView
            }

            val targetRoot = decorView.rootView
            val entry = request.viewRoots.firstOrNull { entry -> entry.view.rootView == targetRoot }
            return if (entry != null) {
                val width = (entry.bounds.right - entry.bounds.left).toFloat()
                val height = (entry.bounds.bottom - entry.bounds.top).toFloat()
                if (width > 0f && height > 0f) Pair(width, height) else Pair(fallbackWidth, fallbackHeight)
            } else {
                Pair(fallbackWidth, fallbackHeight)
            }
        } catch (e: Exception) {
            return Pair(fallbackWidth, fallbackHeight)
        }
    }

    companion object {
        /**
         * Picks the window a rect most belongs to, returning null only for an empty list. The
         * first window whose bounds contain the rect's centre wins; the centre is truncated to
         * ints, and Rect.contains excludes the right and bottom edges.
         */
        fun findOverlappingWindow(rect: RectF, candidates: List<WindowRoot>): WindowRoot? {
            if (candidates.isEmpty()) return null
            val centerX = rect.centerX()
            val centerY = rect.centerY()
            val containing = candidates.firstOrNull { candidate ->
                candidate.bounds.contains(centerX.toInt(), centerY.toInt())
            }
            if (containing != null) return containing

            // Otherwise pick the window with the largest overlap, or the first one if none overlaps.
            var best: WindowRoot? = null
            var bestArea = -1f
            for (candidate in candidates) {
                val overlapLeft = max(rect.left, candidate.bounds.left.toFloat())
                val overlapTop = max(rect.top, candidate.bounds.top.toFloat())
                val overlapRight = min(rect.right, candidate.bounds.right.toFloat())
                val overlapBottom = min(rect.bottom, candidate.bounds.bottom.toFloat())
                val width = (overlapRight - overlapLeft).coerceAtLeast(0f)
                val height = (overlapBottom - overlapTop).coerceAtLeast(0f)
                val area = height * width
                // Requiring a strictly greater area keeps the earlier window on ties. Rect (900,
                // 0, 1200, 200) has its centre at 1050, outside both A (0, 0, 1000, 2000) and B
                // (1100, 0, 1300, 500); each overlap is 100x200, so A is chosen.
                if (area > bestArea) {
                    best = candidate
                    bestArea = area
                }
            }
            // When nothing overlaps, bestArea ends at 0, so the first candidate is returned
            // anyway.
            if (bestArea > 0f) return best
            return candidates.first()
        }

        /**
         * Returns true when the rect lies entirely outside a width-by-height area starting at 0.
         * Touching counts as outside, so a rect whose top equals the height is outside, while one
         * crossing an edge is inside.
         */
        fun isOutsideBounds(
            rect: RectF,
            screenWidth: Float,
            screenHeight: Float,
        ): Boolean {
            if (rect.bottom <= 0f) return true
            if (rect.top >= screenHeight) return true
            if (rect.right <= 0f) return true
            return rect.left >= screenWidth
        }
    }
}
