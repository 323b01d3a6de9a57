/*
 * Copies an activity window into a caller-supplied bitmap with PixelCopy, then adds content that a
 * plain window copy leaves out. capture walks the request view's context chain to an Activity, and
 * captureWindow waits for the next Choreographer frame, reads scroll positions on the main thread
 * and calls performPixelCopy. performPixelCopy makes up to three copy attempts and consults
 * compensateScroll on each success. composeFrame then pastes visible SurfaceViews of base windows
 * into the frame, puts back the views drawn over them, and draws overlay windows on top while
 * skipping roots whose surfaces were pasted. View reads and draws run on
 * Dispatchers.Main.immediate, and surface copy callbacks and retries use a HandlerThread started
 * on first use.
 */
package com.uxcam.screenshot.capture.pipelines

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import com.uxcam.screenshot.capture.OrchestratorConfig
import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.CaptureStrategy
import com.uxcam.screenshot.capture.CapturedFrame
import com.uxcam.screenshot.capture.FrameMetadata
import com.uxcam.screenshot.capture.OcclusionRectSnapshot
import com.uxcam.screenshot.capture.OcclusionRootSnapshot
import com.uxcam.screenshot.capture.OcclusionSnapshot
import com.uxcam.screenshot.capture.ScrollDelta
import com.uxcam.screenshot.capture.ScrollPosition
import com.uxcam.screenshot.capture.ScrollSnapshot
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.j_2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.lifecycle.CaptureReporter
import support.OverlayPolicy
import windows.WindowRoot
import hd.f_2
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * One instance keeps state across captures: the two volatile WebView fields, the PixelCopy
 * HandlerThread started on first use, and a single Paint reused for every scaled surface draw.
 */
class PixelCopyScreenshotCapture(
    private val reporter: CaptureReporter,
    private val config: OrchestratorConfig,
) : CaptureStrategy {

    /**
     * Volatile, so a value assigned on one thread is seen by reads on another; it stays null until
     * something assigns it.
     */
    @Volatile
    var snapshotViews: List<WebViewRectSnapshot>? = null

    /**
     * Identity hash codes of WebViews; hasSameWebViews compares them as a set, and a null or empty
     * value makes that check return false.
     */
    @Volatile
    var webViewHashes: Set<Int>? = null

    /**
     * The thread is started inside the lazy initializer, so the first read of lazyState.value,
     * which pixelCopyHandler does, creates and starts it, and every later read returns that same
     * running thread.
     */
    val lazyState = lazy { HandlerThread("PixelCopy").apply { start() } }

    // PixelCopy callbacks are delivered on this background handler.
    private val pixelCopyHandler: Handler by lazy { Handler(lazyState.value.looper) }

    /**
     * Anti-aliasing and bitmap filtering smooth the scaled drawBitmap of each surface in
     * drawSurface; the unscaled patches are drawn with a null paint instead.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    internal val options: OrchestratorConfig get() = config

    /**
     * A new Handler is built on every call, but all of them share the main looper, so their posts
     * run in order on the main thread.
     */
    internal fun getMainHandler() = Handler(Looper.getMainLooper())

    /**
     * Adapts the CaptureStrategy signature to the suspend capture below: the lambda starts in the
     * caller's thread and either returns the boxed Result at once or returns the suspension marker
     * and later resumes the given continuation.
     */
    override fun capture(request: FrameCaptureRequest, bitmap: Bitmap, continuation: f_2): Any? =
        suspend { capture(request, bitmap) as Any? }.startCoroutineUninterceptedOrReturn(continuation)

    suspend fun capture(request: FrameCaptureRequest, bitmap: Bitmap): Result<CapturedFrame> =
        withContext(Dispatchers.Default) {
            var context = request.rootView.context
            // A view's context is often a ContextWrapper such as a themed wrapper; peeling
            // baseContext stops at the first Activity or at the first context that is not a
            // wrapper.
            while (context !is Activity && context is ContextWrapper) {
                context = context.baseContext
            }
            val window = (context as? Activity)?.window
            // An application or service context has no window, so the call fails at once and no
            // copy is attempted.
            if (window == null) {
                Result.failure<CapturedFrame>(PixelCopyException("No window available for PixelCopy", null))
            } else {
                // Wall-clock start; the duration passed to composeFrame covers the window copy
                // with its frame waits and retries, but not the surface and overlay drawing done
                // afterwards.
                val startTime = System.currentTimeMillis()
                val payload = captureWindow(window, bitmap, request)
                // A payload whose result is neither a success nor a failure is reported as an
                // IllegalStateException and not drawn.
                when (val outcome = payload.result) {
                    is SuccessResult -> composeFrame(request, payload, outcome, System.currentTimeMillis() - startTime)
                    is FailureResult -> Result.failure(outcome.exception)
                    else -> Result.failure(IllegalStateException("Unexpected PixelCopy outcome"))
                }
            }
        }

    private fun scrollOffset(view: View): Pair<Int, Int> {
        // The match is on a substring of the class name, so any subclass or wrapper class whose
        // name contains RecyclerView also goes the reflection path.
        if (view.javaClass.name.contains("RecyclerView", ignoreCase = true)) {
            // RecyclerView reports its scroll position only through its compute*ScrollOffset methods.
            val x = try {
                // A missing method or a non-Int return gives 0 for that axis, so a view whose
                // reflection fails reports as unscrolled and adds no scroll delta.
                view.javaClass.getMethod("computeHorizontalScrollOffset").invoke(view) as? Int ?: 0
            } catch (e: Throwable) {
                0
            }
            val y = try {
                view.javaClass.getMethod("computeVerticalScrollOffset").invoke(view) as? Int ?: 0
            } catch (e: Throwable) {
                0
            }
            return Pair(x, y)
        }
        return Pair(view.scrollX, view.scrollY)
    }

    internal fun isScrollable(view: View): Boolean {
        val name = view.javaClass.name
        // Class names containing AndroidComposeView skip the canScroll probes and are decided by
        // the name list and isScrollContainer alone.
        if (!name.contains("AndroidComposeView")) {
            try {
                // A view counts when it can scroll in any of the four directions from where it is
                // now; an exception from these probes is swallowed and the name checks below
                // decide.
                if (view.canScrollVertically(1) || view.canScrollVertically(-1) || view.canScrollHorizontally(1)) {
                    return true
                }
                if (view.canScrollHorizontally(-1)) {
                    return true
                }
            } catch (e: Exception) {
            }
        }
        // A class name matching any of these fragments counts as scrollable even when it is at
        // rest and cannot scroll; otherwise the answer is View.isScrollContainer, e.g. false for a
        // plain LinearLayout.
        if (!name.contains("RecyclerView", ignoreCase = true) &&
            !name.contains("ScrollView", ignoreCase = true) &&
            !name.contains("NestedScrollView", ignoreCase = true) &&
            !name.contains("HorizontalScrollView", ignoreCase = true) &&
            !name.contains("AbsListView", ignoreCase = true) &&
            !name.contains("ViewPager2", ignoreCase = true) &&
            !name.contains("ViewPager", ignoreCase = true) &&
            !name.contains("WebView", ignoreCase = true)
        ) {
            return view.isScrollContainer
        }
        return true
    }

    // Collects the visible areas of views drawn above the surface view so they can be restored after
    // the surface content has been painted.
    private fun collectOccluders(
        view: View,
        root: ViewGroup,
        surfaceView: SurfaceView,
        surfaceRect: Rect,
        occluders: ArrayList<Rect>,
    ) {
        // A view failing any of these checks is skipped together with its whole subtree, since the
        // recursion below sits inside the same condition; the target surface and every other
        // SurfaceView are skipped this way.
        if (view !== surfaceView && view.visibility == View.VISIBLE && !(view.alpha <= 0f) && view.width > 0 &&
            view.height > 0 && view.isAttachedToWindow && view !is SurfaceView
        ) {
            val visibleRect = Rect()
            // Only views that are on screen, overlap the surface and are not the root are kept; a
            // ViewGroup counts only when it paints a background or foreground, because a bare
            // layout draws nothing of its own and its children are tested one by one.
            if (view.getGlobalVisibleRect(visibleRect) && Rect.intersects(surfaceRect, visibleRect) && view !== root &&
                (view !is ViewGroup || view.background != null || view.foreground != null)
            ) {
                occluders.add(Rect(visibleRect))
            }
            // Children are visited in index order, so rects are added in the order the views are
            // drawn.
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    collectOccluders(view.getChildAt(i), root, surfaceView, surfaceRect, occluders)
                }
            }
        }
    }

    // Shifts the occlusion rects by the scroll that happened between measuring and copying the frame.
    internal fun compensateScroll(
        measurement: FrameMeasurement,
        request: FrameCaptureRequest,
        timestamp: Long,
    ): CompensationResult {
        // Parent chains recorded at measurement time take precedence over the chain stored in the
        // before-scroll positions.
        val scrollAncestry = measurement.ancestryByViewId
        val scrollBefore = measurement.beforeScrollPositions
        val snapshot = measurement.snapshot
        // With no scroll positions from before the copy there is nothing to compare, so the
        // snapshot is returned unchanged with a zero delta and not flagged as exceeded.
        if (scrollBefore.isEmpty()) {
            return CompensationResult(snapshot, 0f, false)
        }
        try {
            // Positions are read again now, in the copy callback on the main handler, so each
            // delta is the scroll that happened between the measurement and the end of the copy.
            val scrollAfter: Map<Int, Map<Int, ScrollPosition>> = try {
                collectScrollPositions(request.windowRoots)
            } catch (e: Exception) {
                emptyMap()
            }
            if (scrollAfter.isEmpty()) {
                return CompensationResult(snapshot, 0f, false)
            }
            val deltas = LinkedHashMap<Int, ScrollDelta>()
            var maxDelta = 0f
            val rootSnapshots = snapshot?.roots
            if (rootSnapshots != null) {
                for (rootSnapshot in rootSnapshots) {
                    // Roots are keyed by the identity hash of the root view, the same key
                    // collectScrollPositions uses, so a root missing from either map is skipped
                    // and its rects get no delta.
                    val rootId = System.identityHashCode(rootSnapshot.rootData.view)
                    val rootBefore = scrollBefore[rootId]
                    val rootAfter = scrollAfter[rootId]
                    if (rootBefore != null && rootAfter != null) {
                        for (rect in rootSnapshot.rects) {
                            val viewId = rect.viewId
                            // A non-empty ancestry list is summed as given; otherwise the delta
                            // comes from walking the parentScrollableId chain in the before map.
                            val ancestors = scrollAncestry[viewId]
                            val delta = if (ancestors != null && ancestors.isNotEmpty()) {
                                summedScrollDelta(ancestors, rootBefore, rootAfter)
                            } else {
                                ancestorScrollDelta(viewId, rootBefore, rootAfter)
                            }
                            deltas[viewId] = delta
                            // Euclidean length of the shift: dx 30 and dy 40 give 50, and the
                            // largest such value over all rects decides whether compensation is
                            // possible.
                            val magnitude = sqrt(delta.dy * delta.dy + delta.dx * delta.dx)
                            if (magnitude > maxDelta) {
                                maxDelta = magnitude
                            }
                        }
                    }
                }
            }
            // No rect moved, so the original snapshot stands.
            if (maxDelta == 0f) {
                return CompensationResult(snapshot, 0f, false)
            }
            // A shift over config.maxCompensationPx returns the unshifted snapshot with exceeded
            // set; performPixelCopy then retries while attempts remain.
            if (maxDelta > config.maxCompensationPx) {
                return CompensationResult(snapshot, maxDelta, true)
            }
            val compensated = if (snapshot == null) {
                snapshot
            } else {
                val shiftedRoots = ArrayList<OcclusionRootSnapshot>(snapshot.roots.size)
                for (rootSnapshot in snapshot.roots) {
                    val root = rootSnapshot.rootData
                    val rects = ArrayList<OcclusionRectSnapshot>()
                    for (rect in rootSnapshot.rects) {
                        // Rects whose view had no recorded delta keep their position.
                        val delta = deltas[rect.viewId] ?: ScrollDelta(0f, 0f)
                        val shifted: OcclusionRectSnapshot? = if (delta.dx == 0f && delta.dy == 0f) {
                            rect
                        } else {
                            val moved = RectF(rect.localRect)
                            // Content scrolled by a positive delta moves the other way on screen:
                            // scrolling down by dy 40 moves a rect 40 px up.
                            moved.offset(-delta.dx, -delta.dy)
                            val frame = root.bounds
                            // The clip area starts from the window frame and is replaced by the
                            // root view's size when that view reports a positive size.
                            var width = (frame.right - frame.left).toFloat()
                            var height = (frame.bottom - frame.top).toFloat()
                            try {
                                val rootView = root.view.rootView
                                if (rootView.width > 0 && rootView.height > 0) {
                                    width = rootView.width.toFloat()
                                    height = rootView.height.toFloat()
                                }
                            } catch (e: Exception) {
                            }
                            if (width <= 0f || height <= 0f) {
                                null
                            } else {
                                // Each edge is clamped to the clip area: a rect spanning y 10 to
                                // 30 shifted up by 40 becomes -30 to -10, clamps to 0 to 0, and is
                                // dropped as empty below.
                                val clipped = RectF(
                                    moved.left.coerceIn(0f, width),
                                    moved.top.coerceIn(0f, height),
                                    moved.right.coerceIn(0f, width),
                                    moved.bottom.coerceIn(0f, height),
                                )
                                if (clipped.isEmpty) {
                                    null
                                } else {
                                    // The global rect is the clipped local rect moved by the
                                    // window's origin on screen.
                                    val global = RectF(
                                        clipped.left + frame.left,
                                        clipped.top + frame.top,
                                        clipped.right + frame.left,
                                        clipped.bottom + frame.top,
                                    )
                                    rect.copy(localRect = clipped, globalRect = global)
                                }
                            }
                        }
                        if (shifted != null) {
                            rects.add(shifted)
                        }
                    }
                    shiftedRoots.add(OcclusionRootSnapshot(root, rects))
                }
                // The new snapshot is stamped with the callback time and carries the after-copy
                // positions, so it describes the screen as it was when the copy finished.
                OcclusionSnapshot(
                    roots = shiftedRoots,
                    capturedAtMs = timestamp,
                    scrollSnapshot = ScrollSnapshot(scrollAfter, timestamp),
                )
            }
            return CompensationResult(compensated, maxDelta, false)
        } catch (e: Exception) {
            // Any failure during the shift falls back to the unshifted snapshot with zero delta
            // and no retry.
            return CompensationResult(snapshot, 0f, false)
        }
    }

    /**
     * Surface and occluder lookups are passed in as functions, and a lookup that throws counts as
     * finding nothing for that root or surface.
     */
    internal fun collectSurfaceRenderPlans(
        roots: List<ClassifiedViewRoot>,
        findSurfaces: (View) -> List<SurfaceView>,
        findOccluders: (View, SurfaceView) -> List<Rect>,
    ): ArrayList<SurfaceViewRenderPlan> {
        val plans = ArrayList<SurfaceViewRenderPlan>()
        for (classified in roots) {
            // Roots classified as IGNORED never contribute surfaces.
            if (classified.kind == CaptureKind.IGNORED) {
                continue
            }
            val rootView = classified.root.view
            val surfaces = try {
                findSurfaces(rootView)
            } catch (e: Exception) {
                emptyList()
            }
            for (surface in surfaces) {
                // Hidden or zero-sized surfaces get no plan.
                if (surface.isShown && surface.width > 0 && surface.height > 0) {
                    val occluders = try {
                        findOccluders(rootView, surface)
                    } catch (e: Exception) {
                        emptyList()
                    }
                    val location = IntArray(2)
                    surface.getLocationOnScreen(location)
                    // The plan's rect is in screen coordinates, built from the surface's screen
                    // position and its view size.
                    val rect = Rect(location[0], location[1], location[0] + surface.width, location[1] + surface.height)
                    plans.add(SurfaceViewRenderPlan(surface, rootView, occluders, rect))
                }
            }
        }
        return plans
    }

    /**
     * Returns the surface pixels with the view's screen position and view size, or null when the
     * view is hidden, empty, has no valid surface, and no Flutter fallback applies.
     */
    internal suspend fun captureSurfaceView(view: SurfaceView): CapturedSurface? {
        val location = IntArray(2)
        val isFlutter = view.javaClass.name == "io.flutter.embedding.android.FlutterSurfaceView"
        var visible = false
        var width = 0
        var height = 0
        // View state is read on the main thread, while the copy itself waits on the PixelCopy
        // handler thread.
        withContext(Dispatchers.Main.immediate) {
            visible = view.isShown
            width = view.width
            height = view.height
            view.getLocationOnScreen(location)
        }
        if (!visible || width <= 0 || height <= 0) {
            return null
        }
        val holder = view.holder ?: return null
        val surface = holder.surface
        if (surface == null || !surface.isValid) {
            return null
        }
        // The surface buffer size is preferred and the view size is used only for an axis where
        // the buffer reports zero.
        val surfaceFrame = holder.surfaceFrame
        val copyWidth = surfaceFrame.width().takeIf { it > 0 } ?: width
        val copyHeight = surfaceFrame.height().takeIf { it > 0 } ?: height
        val sourceRect = Rect(0, 0, copyWidth, copyHeight)
        // The bitmap belongs to the caller on success and is recycled here when the copy fails.
        val bitmap = Bitmap.createBitmap(copyWidth, copyHeight, Bitmap.Config.ARGB_8888)
        // Suspends until PixelCopy reports on pixelCopyHandler; a request that throws resumes with
        // false and goes the same failure path as a failed copy.
        val copied = suspendCancellableCoroutine<Boolean> { continuation ->
            try {
                PixelCopy.request(
                    holder.surface,
                    sourceRect,
                    bitmap,
                    { copyResult -> continuation.resume(copyResult == PixelCopy.SUCCESS) },
                    pixelCopyHandler,
                )
            } catch (e: Exception) {
                continuation.resume(false)
            }
        }
        if (copied) {
            // Width and height are the view's, not the bitmap's, so drawSurface stretches the
            // copied buffer over the view's on-screen area.
            return CapturedSurface(bitmap, location[0], location[1], width, height)
        }
        bitmap.recycle()
        // Only Flutter surfaces have a second way to read their pixels.
        if (!isFlutter) {
            return null
        }
        // Flutter surfaces can still be read back through the attached renderer.
        val fallback = withContext(Dispatchers.Main.immediate) {
            // The reflective renderer lookup runs on the main thread; any missing method or bad
            // cast gives null, so capture of that surface is dropped.
            try {
                val flutterView = view.parent as? View
                val renderer = flutterView?.javaClass?.getMethod("getAttachedRenderer")?.invoke(flutterView)
                renderer?.javaClass?.getMethod("getBitmap")?.invoke(renderer) as? Bitmap
            } catch (e: Exception) {
                null
            }
        }
        if (fallback != null) {
            return CapturedSurface(fallback, location[0], location[1], width, height)
        }
        return null
    }

    /**
     * Sorts each window root into BASE, OVERLAY or IGNORED relative to the given view's window;
     * the callers shown run it on the main thread because it reads window tokens.
     */
    internal fun classifyWindows(request: FrameCaptureRequest, view: View): List<ClassifiedViewRoot> {
        val rootView = view.rootView
        val windowToken = view.windowToken
        val classified = ArrayList<ClassifiedViewRoot>(request.windowRoots.size)
        for (root in request.windowRoots) {
            // The window holding the request view is BASE no matter its type.
            val kind = if (root.view.rootView === rootView) {
                CaptureKind.BASE
            } else {
                val params = root.layoutParams
                val rootToken = root.view.windowToken ?: params.token
                // When the request view has no window token, every other root counts as sharing
                // it.
                val sharesToken = windowToken == null || (rootToken != null && rootToken === windowToken)
                val type = params.type
                val isAppPanel = type == WindowManager.LayoutParams.TYPE_APPLICATION ||
                    type == WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG ||
                    type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                // A root is ignored only when it neither shares the token nor is an application or
                // sub-window type; a TYPE_APPLICATION dialog with its own token is still an
                // OVERLAY.
                if (!sharesToken && !isAppPanel) CaptureKind.IGNORED else CaptureKind.OVERLAY
            }
            classified.add(ClassifiedViewRoot(root, kind))
        }
        return classified
    }

    /**
     * Returns the screen rects of views that overlap a visible surface; a root that is not a
     * ViewGroup, or a surface with no visible area, yields an empty list.
     */
    internal fun occluderRects(root: View, surfaceView: SurfaceView): List<Rect> {
        val group = root as? ViewGroup ?: return emptyList()
        val surfaceRect = Rect()
        if (!surfaceView.getGlobalVisibleRect(surfaceRect)) {
            return emptyList()
        }
        val occluders = ArrayList<Rect>()
        // The root is passed as both the start view and the excluded root, so the root window view
        // itself is never an occluder.
        collectOccluders(group, group, surfaceView, surfaceRect, occluders)
        return occluders
    }

    /**
     * Speed in pixels per millisecond of the fastest view present in both maps: dx 3 and dy 4 over
     * 10 ms give 0.5.
     */
    internal fun maxScrollVelocity(
        before: Map<Int, Map<Int, ScrollPosition>>,
        after: Map<Int, Map<Int, ScrollPosition>>,
        elapsedMs: Long,
    ): Float {
        // A zero or negative interval returns Float.MAX_VALUE, the highest possible speed, instead
        // of dividing by it.
        if (elapsedMs <= 0L) {
            return Float.MAX_VALUE
        }
        var maxVelocity = 0f
        for ((rootId, positions) in before) {
            val afterPositions = after[rootId] ?: continue
            for ((viewId, position) in positions) {
                val next = afterPositions[viewId] ?: continue
                val dx = (next.scrollX - position.scrollX).toFloat()
                val dy = (next.scrollY - position.scrollY).toFloat()
                val velocity = sqrt(dy * dy + dx * dx) / elapsedMs
                if (velocity > maxVelocity) {
                    maxVelocity = velocity
                }
            }
        }
        return maxVelocity
    }

    /**
     * Draws one window's view tree into the frame canvas at its offset from the reference bounds,
     * with save and restore keeping the canvas state unchanged for the next window.
     */
    internal fun drawWindow(canvas: Canvas, root: WindowRoot, bounds: WindowBounds, scaleX: Float, scaleY: Float) {
        val frame = root.bounds
        val params = root.layoutParams
        val dx = (frame.left - bounds.left).toFloat()
        val dy = (frame.top - bounds.top).toFloat()
        canvas.save()
        try {
            // Scaling is applied before the translate, so the offset is given in view pixels and
            // is scaled too: a window 100 px right of the bounds at scale 0.5 lands 50 px right in
            // the bitmap.
            if (scaleX != 1f || scaleY != 1f) {
                canvas.scale(scaleX, scaleY)
            }
            canvas.translate(dx, dy)
            try {
                // A dimming window darkens everything already drawn before its own content goes on
                // top: dimAmount 0.6 paints black at alpha 153.
                if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawARGB((255 * params.dimAmount).toInt(), 0, 0, 0)
                }
            } catch (e: Exception) {
            }
            root.view.draw(canvas)
        } finally {
            canvas.restore()
        }
    }

    /**
     * True once more than 50 ms of wall time has passed since startTime: a start at 1000 and a
     * check at 1051 is stale, a check at 1050 is not.
     */
    internal fun isStale(startTime: Long, overlays: List<ClassifiedViewRoot>): Boolean {
        if (System.currentTimeMillis() - startTime <= 50L) {
            return false
        }
        return true
    }

    @JvmName("composeFrame")
    suspend fun composeFrame(
        request: FrameCaptureRequest,
        payload: PixelCopyCapturePayload,
        success: SuccessResult,
        durationMs: Long,
    ): Result<CapturedFrame> {
        // Surfaces are pasted first so overlay windows drawn next end up above them, and the roots
        // that held a pasted surface are handed on so their windows are not redrawn over it.
        val surfaceRoots = drawSurfaceViews(request, success.bitmap)
        drawOverlayWindows(request, success.bitmap, surfaceRoots)
        // The frame timestamp is taken after composition, while captureTimeMs is only the window
        // copy time measured in capture.
        val frame = CapturedFrame(
            success.bitmap,
            System.currentTimeMillis(),
            FrameMetadata(
                captureMethod = "PixelCopy",
                captureTimeMs = durationMs,
                screenDensity = request.rootView.resources.displayMetrics.density,
                orientation = request.rootView.resources.configuration.orientation,
            ),
            payload.snapshot,
        )
        return Result.success(frame)
    }

    /**
     * Compares the stored identity hashes with the WebViews now found under every window root; the
     * sets must match exactly, and no stored hashes or no WebViews found both give false.
     */
    internal fun hasSameWebViews(request: FrameCaptureRequest): Boolean {
        val hashes = webViewHashes
        if (hashes != null && hashes.isNotEmpty()) {
            val webViews = ArrayList<WebView>()
            for (root in request.windowRoots) {
                collectWebViews(root.view, webViews)
            }
            if (webViews.isNotEmpty()) {
                return hashes == webViews.map { System.identityHashCode(it) }.toSet()
            }
        }
        return false
    }

    // Copies the window after the next frame, retrying a limited number of times.
    private suspend fun captureWindow(
        window: Window,
        bitmap: Bitmap,
        request: FrameCaptureRequest,
    ): PixelCopyCapturePayload = suspendCancellableCoroutine { continuation ->
        val attempt = Ref.IntRef()
        // All scheduling goes through the main thread, because Choreographer.getInstance returns
        // the instance of the calling thread.
        val mainHandler = getMainHandler()
        // Uptime base for the elapsed time recorded in each measurement.
        val startUptime = SystemClock.uptimeMillis()
        // With attempt counting from 1, three attempts means at most three copies, with retries
        // delayed 50 ms and then 100 ms.
        val maxAttempts = 3
        // Holds at most one pending frame callback, so cancellation and rescheduling can remove
        // it.
        var frameCallback: Choreographer.FrameCallback? = null
        var afterFrame: (() -> Unit)? = null
        // A shared ref because the retry closures inside performPixelCopy refer to attemptCapture
        // before it is assigned.
        val attemptCapture = Ref.ObjectRef<() -> Unit>()

        // Runs on the main thread from captureAfterFrame, replacing any pending frame callback
        // with a new one.
        fun scheduleOnNextFrame() {
            if (!continuation.isActive) {
                return
            }
            val pending = frameCallback
            if (pending != null) {
                Choreographer.getInstance().removeFrameCallback(pending)
            }
            // Posting to the decor view from the frame callback defers the copy until the current
            // frame, including its draw pass, has finished.
            val callback = Choreographer.FrameCallback {
                frameCallback = null
                val action = afterFrame
                if (continuation.isActive && action != null) {
                    // The action is read at callback time, so clearing afterFrame on cancellation
                    // stops a copy already scheduled for this frame.
                    window.decorView.post { action() }
                }
            }
            frameCallback = callback
            Choreographer.getInstance().postFrameCallback(callback)
        }

        val captureAfterFrame: () -> Unit = {
            if (continuation.isActive) {
                // Scroll positions are read on the main thread just before the copy starts, so
                // compensateScroll measures the scroll that happens while the copy runs.
                afterFrame = {
                    performPixelCopy(
                        continuation, window, bitmap, this, attempt, maxAttempts, request, attemptCapture,
                        FrameMeasurement(
                            null,
                            collectScrollPositions(request.windowRoots),
                            SystemClock.uptimeMillis() - startUptime,
                            emptyMap(),
                        )
                    )
                }
                scheduleOnNextFrame()
            }
        }
        // Each attempt increments the shared counter before posting, so the first performPixelCopy
        // call sees attempt 1.
        attemptCapture.element = {
            if (continuation.isActive) {
                attempt.element++
                mainHandler.post { captureAfterFrame() }
            }
        }
        // Cleanup is posted to the main thread because the frame callback and these variables are
        // only touched there.
        continuation.invokeOnCancellation {
            mainHandler.post {
                frameCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
                frameCallback = null
                afterFrame = null
            }
        }
        // Starts the first attempt; the continuation is resumed only from performPixelCopy.
        attemptCapture.element()
    }

    // Renders an overlay window's surface view into a new bitmap; null when the copy fails.
    internal val surfaceViewRendererProvider: suspend (View, SurfaceView, Rect) -> Bitmap? =
        { _, surfaceView, _ -> captureSurfaceView(surfaceView)?.bitmap }

    /**
     * Frees the rendered bitmaps of plans, skipping plans with none and bitmaps already recycled.
     */
    internal fun recycleBitmaps(plans: List<SurfaceViewRenderPlan>) {
        for (plan in plans) {
            val bitmap = plan.renderedBitmap
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    /**
     * Frees surface bitmaps captured for a draw that will not happen.
     */
    internal fun recycleCaptured(captured: List<Pair<CapturedSurface, SurfaceViewRenderPlan>>) {
        for ((surface, _) in captured) {
            if (!surface.bitmap.isRecycled) {
                surface.bitmap.recycle()
            }
        }
    }

    /**
     * Maps the identity hash of each root view to the positions of its scrollable views in
     * traversal order; roots with no scrollable view are left out and a root that throws is
     * dropped alone.
     */
    internal fun collectScrollPositions(roots: List<WindowRoot>): LinkedHashMap<Int, LinkedHashMap<Int, ScrollPosition>> {
        val result = LinkedHashMap<Int, LinkedHashMap<Int, ScrollPosition>>()
        for (root in roots) {
            try {
                val rootId = System.identityHashCode(root.view)
                val positions = LinkedHashMap<Int, ScrollPosition>()
                collectViewScrollPositions(root.view, positions, null)
                if (positions.isNotEmpty()) {
                    result[rootId] = positions
                }
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * Each scrollable view records the nearest scrollable ancestor as its parent and becomes the
     * parent for its own subtree; in ScrollView A, LinearLayout, RecyclerView B, the entry for B
     * has parent A.
     */
    private fun collectViewScrollPositions(view: View, positions: LinkedHashMap<Int, ScrollPosition>, parentId: Int?) {
        var parent = parentId
        val childCount = try {
            val viewId = System.identityHashCode(view)
            if (isScrollable(view)) {
                val (x, y) = scrollOffset(view)
                positions[viewId] = ScrollPosition(x, y, viewId, parent)
                parent = viewId
            }
            if (view !is ViewGroup) {
                return
            }
            view.childCount
        } catch (e: Exception) {
            return
        }
        for (i in 0 until childCount) {
            try {
                collectViewScrollPositions((view as ViewGroup).getChildAt(i), positions, parent)
            } catch (e: Exception) {
            }
        }
    }

    // Sums the scroll changes of all scrollable ancestors of the view.
    private fun ancestorScrollDelta(
        viewId: Int,
        before: Map<Int, ScrollPosition>,
        after: Map<Int, ScrollPosition>,
    ): ScrollDelta {
        // The view's own scroll is not counted, only its ancestors', and a view absent from the
        // before map gets a zero delta.
        var dx = 0f
        var dy = 0f
        // Ancestors scrolled by dy 20 and dy 15 add up to dy 35.
        var parentId = before[viewId]?.parentScrollableId
        while (parentId != null) {
            val previous = before[parentId]
            val current = after[parentId]
            if (previous != null && current != null) {
                dx += (current.scrollX - previous.scrollX).toFloat()
                dy += (current.scrollY - previous.scrollY).toFloat()
            }
            // The chain follows the before map: an ancestor missing only from after adds nothing
            // but the walk continues, while one missing from before ends it.
            parentId = previous?.parentScrollableId
        }
        return ScrollDelta(dx, dy)
    }

    private fun summedScrollDelta(
        viewIds: List<Int>,
        before: Map<Int, ScrollPosition>,
        after: Map<Int, ScrollPosition>,
    ): ScrollDelta {
        if (viewIds.isEmpty()) {
            return ScrollDelta(0f, 0f)
        }
        var dx = 0f
        var dy = 0f
        // Each listed view adds its own change, and views missing from either map add nothing.
        for (viewId in viewIds) {
            val previous = before[viewId]
            val current = after[viewId]
            if (previous != null && current != null) {
                dx += (current.scrollX - previous.scrollX).toFloat()
                dy += (current.scrollY - previous.scrollY).toFloat()
            }
        }
        return ScrollDelta(dx, dy)
    }

    /**
     * Counts the view and all its descendants: a group with two leaf children gives 3, and a child
     * that throws adds 0.
     */
    internal fun countViews(view: View): Int {
        var count = 1
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                try {
                    count += countViews(view.getChildAt(i))
                } catch (e: Exception) {
                }
            }
        }
        return count
    }

    /**
     * Depth-first search in drawing order returning the first view whose identity hash matches; an
     * exception while walking a group ends the search of that group with null.
     */
    internal fun findViewByIdentity(identity: Int, view: View): View? {
        try {
            if (System.identityHashCode(view) == identity) {
                return view
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val found = findViewByIdentity(identity, view.getChildAt(i))
                    if (found != null) {
                        return found
                    }
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Collects WebViews in drawing order without looking inside a WebView's own children.
     */
    private fun collectWebViews(view: View, webViews: ArrayList<WebView>) {
        if (view is WebView) {
            webViews.add(view)
            return
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                collectWebViews(view.getChildAt(i), webViews)
            }
        }
    }

    /**
     * Origin is always 0,0; the size starts from the display metrics, falls back to the bitmap for
     * a zero axis, and is replaced by the root view's size on the main thread when that is
     * positive.
     */
    suspend fun displayBounds(request: FrameCaptureRequest, bitmap: Bitmap): WindowBounds {
        val displayMetrics = request.rootView.resources.displayMetrics
        var width = displayMetrics.widthPixels.takeIf { it > 0 } ?: bitmap.width
        var height = displayMetrics.heightPixels.takeIf { it > 0 } ?: bitmap.height
        withContext(Dispatchers.Main.immediate) {
            val rootView = request.rootView.rootView
            if (rootView.width > 0 && rootView.height > 0) {
                width = rootView.width
                height = rootView.height
            }
        }
        return WindowBounds(0, 0, width, height)
    }

    /**
     * Screen position of the view, with its size when measured, otherwise the bitmap's size.
     */
    suspend fun viewBounds(view: View, bitmap: Bitmap): WindowBounds {
        var left = 0
        var top = 0
        var width = bitmap.width
        var height = bitmap.height
        withContext(Dispatchers.Main.immediate) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            left = location[0]
            top = location[1]
            if (view.width > 0 && view.height > 0) {
                width = view.width
                height = view.height
            }
        }
        return WindowBounds(left, top, width, height)
    }

    suspend fun selectSurfacePlans(request: FrameCaptureRequest): BaseSurfaceRenderPlanSelection {
        // Classification and the base window token are read together on the main thread.
        val (roots, baseToken) = withContext(Dispatchers.Main.immediate) {
            val view = request.rootView
            Pair(classifyWindows(request, view), view.windowToken as IBinder?)
        }
        var candidates = roots.filter { it.kind == CaptureKind.BASE }
        // Set whenever no BASE root exists, even when the filters below find other candidates.
        val usedFallback = candidates.isEmpty()
        if (usedFallback) {
            candidates = roots.filter { it.kind == CaptureKind.BASE }
            if (candidates.isEmpty()) {
                // Fall back to plain application windows that share the base window token.
                candidates = roots.filter { classified ->
                    if (classified.kind == CaptureKind.IGNORED) {
                        return@filter false
                    }
                    val root = classified.root
                    val params = root.layoutParams
                    val type = params.type
                    if (type == WindowManager.LayoutParams.TYPE_APPLICATION ||
                        type == WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG ||
                        type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    ) {
                        return@filter false
                    }
                    val windowToken = root.view.windowToken ?: params.token
                    baseToken == null || (windowToken != null && windowToken === baseToken)
                }
            }
        }
        if (candidates.isEmpty()) {
            return BaseSurfaceRenderPlanSelection(emptyList(), usedFallback)
        }
        // The candidate roots are scanned for surfaces on the main thread.
        val plans = withContext(Dispatchers.Main.immediate) {
            scanSurfaceRoots(this@PixelCopyScreenshotCapture, candidates)
        }
        return BaseSurfaceRenderPlanSelection(plans, usedFallback)
    }

    // Paints a captured surface into the frame and redraws the views that cover it.
    private fun drawSurface(
        surface: CapturedSurface,
        occluders: List<Rect>,
        bitmap: Bitmap,
        canvas: Canvas,
        viewportWidth: Int,
        viewportHeight: Int,
        offsetX: Int,
        offsetY: Int,
    ) {
        // Occluders are moved from screen to viewport space and scaled to the frame bitmap, with
        // floor and ceil widening each edge outward: viewport width 1080 and bitmap width 540 turn
        // edges 101 and 301 into 50 and 151.
        val scaledOccluders: List<Rect> = if (occluders.isEmpty()) {
            emptyList()
        } else {
            val scaled = ArrayList<Rect>(occluders.size)
            for (rect in occluders) {
                val width = bitmap.width
                val height = bitmap.height
                val left = rect.left - offsetX
                val top = rect.top - offsetY
                val right = rect.right - offsetX
                val bottom = rect.bottom - offsetY
                val edges = if (viewportWidth > 0 && viewportHeight > 0) {
                    val scaleX = width.toFloat() / viewportWidth
                    val scaleY = height.toFloat() / viewportHeight
                    intArrayOf(
                        floor(left * scaleX).toInt(),
                        floor(top * scaleY).toInt(),
                        ceil(right * scaleX).toInt(),
                        ceil(bottom * scaleY).toInt(),
                    )
                } else {
                    intArrayOf(left, top, right, bottom)
                }
                scaled.add(Rect(edges[0], edges[1], edges[2], edges[3]))
            }
            scaled
        }
        // Patches cut from the frame before the surface is painted, keeping the pixels of views
        // drawn above it.
        val patches: Collection<OverlayPatch> = if (scaledOccluders.isEmpty()) {
            emptyList()
        } else {
            val cut = ArrayList<OverlayPatch>()
            for (rect in scaledOccluders) {
                val width = bitmap.width
                val height = bitmap.height
                // Each patch is clamped to the bitmap, and right and bottom are kept no smaller
                // than left and top, so a rect outside the frame becomes empty and is skipped.
                val left = rect.left.coerceIn(0, width)
                val top = rect.top.coerceIn(0, height)
                val right = rect.right.coerceIn(left, width)
                val bottom = rect.bottom.coerceIn(top, height)
                val clipped = Rect(left, top, right, bottom)
                if (clipped.width() > 0 && clipped.height() > 0) {
                    try {
                        // Bitmap.copy gives each patch its own ARGB_8888 pixels, independent of
                        // the frame area the surface overwrites; a patch that fails to allocate is
                        // skipped and that area shows the surface.
                        val region = Bitmap.createBitmap(bitmap, clipped.left, clipped.top, clipped.width(), clipped.height())
                        val copy = region.copy(Bitmap.Config.ARGB_8888, false)
                        region.recycle()
                        cut.add(OverlayPatch(clipped, copy!!))
                    } catch (e: IllegalArgumentException) {
                    } catch (e: OutOfMemoryError) {
                    }
                }
            }
            cut
        }
        // The destination is the surface's share of the viewport scaled to the bitmap: a surface
        // at y 200 with height 400 in a 2000 px viewport on a 1000 px bitmap fills y 100 to 300.
        val left = surface.screenX - offsetX
        val top = surface.screenY - offsetY
        val right = surface.width + left
        val bottom = surface.height + top
        val topFraction = if (viewportHeight > 0) top.toFloat() / viewportHeight else 0f
        val rightFraction = if (viewportWidth > 0) right.toFloat() / viewportWidth else 1f
        val bottomFraction = if (viewportHeight > 0) bottom.toFloat() / viewportHeight else 1f
        val dstLeft = (if (viewportWidth > 0) left.toFloat() / viewportWidth else 0f) * bitmap.width
        val dstTop = topFraction * bitmap.height
        val dstRight = rightFraction * bitmap.width
        val dstBottom = bottomFraction * bitmap.height
        val source = surface.bitmap
        // The whole surface bitmap is stretched into the destination, so its buffer size only
        // affects sharpness, not placement.
        canvas.drawBitmap(source, Rect(0, 0, source.width, source.height), RectF(dstLeft, dstTop, dstRight, dstBottom), paint)
        // Patches go back on top of the surface, restoring the overlapping views, and are freed
        // right after.
        if (patches.isNotEmpty()) {
            for (patch in patches) {
                canvas.drawBitmap(patch.bitmap, patch.rect.left.toFloat(), patch.rect.top.toFloat(), null)
            }
            for (patch in patches) {
                patch.bitmap.recycle()
            }
        }
    }

    internal fun drawSurfaces(
        captured: List<Pair<CapturedSurface, SurfaceViewRenderPlan>>,
        bitmap: Bitmap,
        canvas: Canvas,
        viewportWidth: Int,
        viewportHeight: Int,
        offsetX: Int,
        offsetY: Int,
    ) {
        // Each surface bitmap is recycled in the finally block even when drawing throws, so the
        // captured list cannot be drawn again.
        for ((surface, plan) in captured) {
            try {
                drawSurface(surface, plan.occluders, bitmap, canvas, viewportWidth, viewportHeight, offsetX, offsetY)
            } finally {
                surface.bitmap.recycle()
            }
        }
    }

    // Paints the rendered surfaces of the plans; plans without a bitmap are skipped.
    internal fun drawAll(
        surfacePlans: List<SurfaceViewRenderPlan>,
        destinationBitmap: Bitmap,
        canvas: Canvas,
        targetWidth: Int,
        targetHeight: Int,
        sceneRootLeft: Int,
        sceneRootTop: Int,
    ) {
        // Plans without a rendered bitmap are dropped; the rendered bitmap of each remaining plan
        // is recycled by drawSurfaces after drawing.
        val captured = surfacePlans.mapNotNull { plan ->
            val rect = plan.surfaceRectInSceneRoot
            plan.renderedBitmap?.let { Pair(CapturedSurface(it, rect.left, rect.top, rect.width(), rect.height()), plan) }
        }
        drawSurfaces(captured, destinationBitmap, canvas, targetWidth, targetHeight, sceneRootLeft, sceneRootTop)
    }

    suspend fun drawOverlayWindows(request: FrameCaptureRequest, bitmap: Bitmap, surfaceRoots: Set<View>) {
        try {
            // The root view and classification are read together on the main thread.
            val (view, roots) = withContext(Dispatchers.Main.immediate) {
                val rootView = request.rootView.rootView
                Pair(rootView, classifyWindows(request, rootView))
            }
            // The overlay policy can veto all overlay drawing for this request.
            if (OverlayPolicy.shouldSkipOverlays(request.rootView)) {
                return
            }
            val overlays = roots.filter { it.kind == CaptureKind.OVERLAY }
            if (overlays.isEmpty()) {
                return
            }
            val startTime = System.currentTimeMillis()
            // Scale maps view pixels to bitmap pixels: a 540 px bitmap for a 1080 px root view
            // gives 0.5.
            val bounds = viewBounds(view, bitmap)
            val scaleX = if (bounds.width > 0) bitmap.width.toFloat() / bounds.width else 1f
            val scaleY = if (bounds.height > 0) bitmap.height.toFloat() / bounds.height else 1f
            val canvas = Canvas(bitmap)
            // View.draw must run on the main thread; the 50 ms stale check ends the loop early, so
            // windows later in the list may be left out.
            withContext(Dispatchers.Main.immediate) {
                for (overlay in overlays) {
                    if (isStale(startTime, overlays)) {
                        break
                    }
                    // Drawing a window with a surface view would clear the copied surface pixels.
                    if (overlay.root.view in surfaceRoots) {
                        continue
                    }
                    drawWindow(canvas, overlay.root, bounds, scaleX, scaleY)
                }
            }
        } catch (e: Exception) {
        }
    }

    // Copies the content of visible surface views into the frame; returns the roots that held them.
    suspend fun drawSurfaceViews(request: FrameCaptureRequest, bitmap: Bitmap): Set<View> {
        try {
            // Only surfaces under base windows, or the fallback candidates, are pasted.
            val plans = selectSurfacePlans(request).plans
            if (plans.isEmpty()) {
                return emptySet()
            }
            // Surfaces are copied in parallel; failed copies are filtered out, and if the scope is
            // no longer active the copies made are freed and nothing is drawn.
            val captured = coroutineScope {
                val results = plans.map { plan ->
                    async { captureSurfaceView(plan.surfaceView)?.let { Pair(it, plan) } }
                }.awaitAll().filterNotNull()
                if (!isActive) {
                    recycleCaptured(results)
                    emptyList()
                } else {
                    results
                }
            }
            if (captured.isEmpty()) {
                return emptySet()
            }
            // Surface positions are in screen coordinates, so the viewport is the display at
            // origin 0,0.
            val bounds = displayBounds(request, bitmap)
            drawSurfaces(captured, bitmap, Canvas(bitmap), bounds.width, bounds.height, 0, 0)
            val roots = LinkedHashSet<View>()
            for ((_, plan) in captured) {
                // Each root is listed once even when it holds several pasted surfaces.
                roots.add(plan.rootView)
            }
            return roots
        } catch (e: Exception) {
            // Any failure reports no pasted roots, so every overlay window stays eligible for
            // drawing.
            return emptySet()
        }
    }

    companion object {
        // Copies the window into the bitmap once; a failed copy, or one with too much scroll, is
        // retried through attemptCapture.
        fun performPixelCopy(
            continuation: CancellableContinuation<PixelCopyCapturePayload>,
            window: Window,
            bitmap: Bitmap,
            capture: PixelCopyScreenshotCapture,
            attemptCount: Ref.IntRef,
            maxAttempts: Int,
            request: FrameCaptureRequest,
            attemptCaptureRef: Ref.ObjectRef<() -> Unit>,
            measurement: FrameMeasurement,
        ) {
            // The attempt number is read once, so a retry delay here is 50 ms times the attempt
            // that just ran: 50 ms after the first, 100 ms after the second.
            val attempt = attemptCount.element
            val attemptCapture = attemptCaptureRef.element
            // A cancelled capture neither copies nor resumes.
            if (!continuation.isActive) {
                return
            }
            try {
                // The result callback runs on the main handler, so compensateScroll reads view
                // scroll positions on the main thread.
                PixelCopy.request(
                    window,
                    bitmap,
                    { copyResult ->
                        if (continuation.isActive) {
                            if (copyResult == PixelCopy.SUCCESS) {
                                val compensation = capture.compensateScroll(measurement, request, System.currentTimeMillis())
                                // A scroll larger than config.maxCompensationPx discards this
                                // copy and retries; on the last attempt the frame is kept with the
                                // unshifted snapshot.
                                if (compensation.exceeded && attempt < maxAttempts) {
                                    // Retries go to the PixelCopy thread after the delay, and
                                    // attemptCapture hops back to the main thread and waits for a
                                    // fresh frame before copying again.
                                    capture.pixelCopyHandler.postDelayed({ attemptCapture() }, attempt * 50L)
                                } else {
                                    continuation.resume(
                                        PixelCopyCapturePayload(SuccessResult(attempt, bitmap), compensation.snapshot)
                                    )
                                }
                            } else if (attempt < maxAttempts) {
                                capture.pixelCopyHandler.postDelayed({ attemptCapture() }, attempt * 50L)
                            } else {
                                // Failure on the last attempt carries the PixelCopy result code
                                // and the attempt count.
                                val exception = PixelCopyException("PixelCopy failed with result $copyResult", null)
                                continuation.resume(
                                    PixelCopyCapturePayload(FailureResult(exception, copyResult, attempt), null)
                                )
                            }
                        }
                    },
                    capture.getMainHandler(),
                )
            } catch (e: Exception) {
                // A synchronous exception from the request follows the same retry path, and on the
                // last attempt is reported with code -1 and the exception as cause.
                if (!continuation.isActive) {
                    return
                }
                if (attempt < maxAttempts) {
                    capture.pixelCopyHandler.postDelayed({ attemptCapture() }, attempt * 50L)
                    return
                }
                val exception = PixelCopyException("PixelCopy request failed: ${e.message}", e)
                continuation.resume(PixelCopyCapturePayload(FailureResult(exception, -1, attempt), null))
            }
        }

        // Registers the pre-draw hook again on the next frame, replacing a pending retry.
        fun retryOnFrame(
            window: Window,
            pendingRetry: Ref.ObjectRef<Any?>,
            registerPreDraw: Ref.ObjectRef<(View?) -> Unit>,
            continuation: CancellableContinuation<*>,
        ) {
            (pendingRetry.element as? Choreographer.FrameCallback)?.let { Choreographer.getInstance().removeFrameCallback(it) }
            // The anonymous object's c returns whether the continuation is still active.
            val retry = PreDrawFrameCallback(window, pendingRetry, registerPreDraw, object : j_2 {
                override fun c() = continuation.isActive
            })
            // Stored so the next call can remove this callback first, leaving at most one retry
            // pending on the Choreographer.
            pendingRetry.element = retry
            Choreographer.getInstance().postFrameCallback(retry)
        }
    }
}
