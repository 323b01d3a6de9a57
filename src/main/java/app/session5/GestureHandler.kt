/*
 * Turns Android gesture-detector callbacks into recorded gestures for the active session and
 * attaches to each one the view it landed on. A touch-down stores a TouchContext, which is a
 * session time plus a snapshot of views. Later callbacks pass raw coordinates through
 * dispatchGesture and dispatchTouch, which drop the gesture when recording is off, no screen is
 * known, or the screen's occlusion blocks gestures. processEvent stamps the device orientation and
 * either queues scroll steps in pendingEvents or merges them into one event. dispatchEvent then
 * runs resolveTouchTarget under the session store lock; it picks a target view and hands it to a
 * TouchEventRecorder. recentViews keeps recently reported views for the flutter path, and
 * touchBuffer groups nearby quick taps.
 */
package app.session5

import android.app.Activity
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import bc.ViewInspector
import com.uxcam.internal.DefaultInternalApiFacade
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.models.OccludeComposable
import com.uxcam.screenaction.models.UXCamOccludeView
import com.uxcam.screenaction.models.UXCamView
import com.uxcam.screenshot.ai.AITextOcclusionEngine
import com.uxcam.screenshot.ai.ScreenshotFallbackAITextOcclusionEngine
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamOcclusion
import dc.DataHook
import ec.DrawableViewEntry
import ec.TapEvent
import ec.ViewState
import gc.ScreenActionSnapshot
import app.accessibility.ViewTreeTracker
import util.FileUtils as Closer
import tagging.ScreenTagger
import app.support.SdkUtils
import app.lifecycle.SnapshotFactory
import platform.PlatformInfo
import yb.ApiFacadeDefaults
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONArray

/**
 * Registered as scale, gesture and double-tap listener at once; every Boolean override returns
 * false, so this class never consumes an event the detectors feed it.
 */
class GestureHandler(
    val inspector: ViewInspector,
    val viewFinder: ViewFinder,
) : ScaleGestureDetector.SimpleOnScaleGestureListener(),
    GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener {

    /**
     * Scroll steps of kind 12, each with its touch context, waiting to be merged into one kind-11
     * event; processEvent fills it, and flushPendingEvents or a following fling of kind 2 to 5
     * empties it.
     */
    val pendingEvents: MutableList<SourceTargetPair> =
        Collections.synchronizedList(mutableListOf())
    /**
     * Used only by reset, which removes every callback and message still queued on it.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by object identity, so two TapEvents that compare equal still get separate records;
     * emitCachedEvent creates the record the first time it sees an instance and reuses it after
     * that.
     */
    val touchStates = IdentityHashMap<TapEvent, RecordedGestureRef>()
    /**
     * Oldest first, capped at 16 by recordTapTarget; every access is inside
     * synchronized(recentViews).
     */
    val recentViews = ArrayDeque<ViewState>()
    /**
     * When null, appendToBuffer ignores all taps.
     */
    var touchBuffer: RageTapTracker? = null
    @Volatile
    var touchContext: TouchContext? = null

    /**
     * Acts only on ACTION_DOWN. It also needs a context already set, for example by onDown, and
     * ViewTreeTracker.isEnabled to be false. It then replaces touchContext with one that keeps the
     * same timestamp but carries a snapshot of the views on screen.
     */
    fun captureTouchDown(event: MotionEvent?) {
        if (event == null || event.actionMasked != MotionEvent.ACTION_DOWN) return
        // The existing context's session time is reused, so the snapshot is dated to when the
        // touch context was first made, not to now.
        val pendingTimestamp = touchContext ?: return
        if (ViewTreeTracker.isEnabled) return

        // A fresh list for this touch; resolveTouchTarget reads ViewTreeTracker.trackedViews later
        // as its fallback source of views.
        ViewTreeTracker.trackedViews = ArrayList()

        val timestampUs = pendingTimestamp.rawSessionTimeUs
        val snapshot = try {
            // Recording off, a current context that is not an Activity, or no activity data each
            // give ScreenActionSnapshot.EMPTY instead of scanning views.
            if (!AppContainer.getInstance().screenRecordConfig.isEnabled) {
                ScreenActionSnapshot.EMPTY
            } else {
                val context = Closer.currentContext()
                if (context !is Activity) {
                    ScreenActionSnapshot.EMPTY
                } else if (AppContainer.getInstance().sessionRepository.activityData == null) {
                    ScreenActionSnapshot.EMPTY
                } else {
                    val views = viewFinder.findViews(context, AppContainer.getInstance().screenRecordConfig.filters)
                    val screenName = AppContainer.getInstance().sessionStore.currentSessionName()
                    // An empty screen name becomes "unknown" before the snapshot is built.
                    SnapshotFactory.create(screenName.ifEmpty { "unknown" }, views)
                }
            }
        } catch (error: Throwable) {
            // Throwable is caught, Errors included, so a failed scan still leaves a context with
            // an EMPTY snapshot instead of stopping the touch.
            Verbose.debugE({ "Failed to capture touch context: ${error.message}" }, Verbose.LogTag.EVENT)
            ScreenActionSnapshot.EMPTY
        }

        // Replaces the whole context object at once, so readers of the volatile field never see a
        // timestamp without its snapshot.
        touchContext = TouchContext(timestampUs, snapshot)
    }

    /**
     * Queued scroll steps are dispatched first, then the tap buffer is flushed, the recent views
     * are dropped, and callbacks pending on the main handler are cancelled.
     */
    fun reset() {
        flushPendingEvents()
        touchBuffer?.flush()
        synchronized(recentViews) { recentViews.clear() }
        mainHandler.removeCallbacksAndMessages(null)
    }

    // ── Utilities ──────────────────────────────────────────────────────────────

    fun dispatchGesture(rawX: Float, rawY: Float, eventType: Int) {
        // The volatile field is read once into a local; when no context exists, a fresh one with
        // the current session time and an empty snapshot is used.
        val current = touchContext
        dispatchTouch(eventType, rawX, rawY, current ?: createDefaultTouch())
    }

    /**
     * Gates each gesture. It needs recording in ActiveState, an active session, a screen at the
     * touch time (kind 10 excepted), no gesture-blocking occlusion and no pause. Any failing check
     * ends the method without recording anything.
     */
    fun dispatchTouch(eventType: Int, x: Float, y: Float, touchContext: TouchContext) {
        try {
            // Null instance or null state flow also counts as not recording.
            if (SessionLifecycleManager.instance?.stateFlow?.value !is ActiveState) {
                Verbose.debugD({ "Gesture $eventType at ($x, $y) ignored: not recording" }, Verbose.LogTag.DEFAULT)
                return
            }
            val sessionRepository = AppContainer.getInstance().sessionRepository
            // An inactive session falls through to the end without a log line.
            if (GestureUtils.isSessionActive(sessionRepository)) {
                val timestampUs = touchContext.rawSessionTimeUs
                val screenTransition = AppContainer.getInstance().sessionStore.sessionAt(timestampUs)
                if (screenTransition == null && eventType != 10) {
                    Verbose.debugD({ "Gesture $eventType at ($x, $y) ignored: no screen" }, Verbose.LogTag.DEFAULT)
                    return
                }
                // With no screen found, occlusion rules are looked up under the name "unknown".
                val occlusion: UXCamOcclusion? = RecordingUtils.findOcclusion(
                    if (screenTransition != null) screenTransition.screenName else "unknown"
                )
                // Proceeds when the screen has no occlusion or its occlusion allows gestures; a
                // gesture-blocking occlusion falls through silently.
                if (occlusion == null || !occlusion.isWithoutGesture) {
                    // The session is paused while its clock is (the app in a short background
                    // break); the repository's isPaused flag is the one-time callback-registration
                    // guard, set for good once tracking starts.
                    if (AppContainer.getInstance().eventBus.pauseStart > 0L) {
                        Verbose.debugD({ "Gesture $eventType at ($x, $y) ignored: tracking paused" }, Verbose.LogTag.DEFAULT)
                        return
                    }
                    // toInt truncates toward zero, so a raw x of 10.9 becomes 10.
                    val touchX = x.toInt()
                    val touchY = y.toInt()
                    // Session time goes from microseconds to seconds as a Float: 2,500,000 µs
                    // becomes 2.5. The truncated point is passed as both coordinate pairs.
                    processEvent(
                        TapEvent(
                            eventType,
                            touchContext.rawSessionTimeUs / 1E06F,
                            touchX,
                            touchY,
                            touchX,
                            touchY,
                            System.currentTimeMillis(),
                        ),
                        touchContext,
                    )
                    // Only this path records the gesture; every other branch inside the session
                    // check ends without dispatching.
                    return
                }
            }
        } catch (e: Exception) {
            // Any exception from the lookups or processing is logged and swallowed, so the
            // caller's touch handling goes on.
            Verbose.debugE({ "Failed to handle gesture: ${e.message}" }, Verbose.LogTag.EVENT)
        }
    }

    fun processEvent(event: TapEvent, touchContext: TouchContext) {
        // Makes sure the shared ScreenTagger exists before target resolution and occlusion
        // collection read it.
        ScreenTagger.instance ?: ScreenTagger().also { ScreenTagger.instance = it }
        // Coordinates are kept as reported, without scaling.
        event.x = event.x
        event.y = event.y
        for (subEvent in event.subEvents) {
            subEvent.x = subEvent.x
            subEvent.y = subEvent.y
        }

        val rotation = (Closer.applicationContext().getSystemService("window") as WindowManager).defaultDisplay.rotation
        val context = Closer.applicationContext()
        val systemService = context.getSystemService("window") as WindowManager
        val configuration = context.resources.configuration
        // Worked cases: at rotation 0 with configuration orientation 1 (portrait) the first test
        // is true and the result is 1. At rotation 0 with configuration 2 (landscape) the first
        // test is false and the result is 2.
        val currentRotation = systemService.defaultDisplay.rotation
        // 2 when the device's natural orientation is landscape, 1 otherwise
        val naturalOrientation =
            if ((currentRotation != 0 && currentRotation != 2 || configuration.orientation != 2) &&
                (currentRotation != 1 && currentRotation != 3 || configuration.orientation != 1)
            ) {
                1
            } else {
                2
            }
        // Maps Surface rotation to the stored value differently per natural orientation. With
        // natural 1, rotation 1 gives 0 and rotation 2 gives 3. With natural 2, rotation 1 gives 3
        // and rotation 3 gives 1.
        val orientation = if (naturalOrientation == 1) {
            when (rotation) {
                0 -> 1
                1 -> 0
                2 -> 3
                3 -> 2
                else -> -1
            }
        } else if (naturalOrientation != 2) {
            -1
        } else {
            when (rotation) {
                0 -> 0
                1 -> 3
                2 -> 2
                3 -> 1
                else -> -1
            }
        }
        // Only the top event gets the orientation; sub-events keep whatever they had.
        event.orientation = orientation

        val kind = event.kind
        val events = pendingEvents
        // Scroll steps are only queued here; they reach dispatchEvent later as one merged event.
        if (kind == 12) {
            events.add(SourceTargetPair(event, touchContext))
            return
        }
        // Any kind outside 2 to 5, the fling kinds from onFling, flushes queued scroll steps first
        // so they are sent before this event. A fling with nothing queued is dispatched on its
        // own.
        if (kind != 2 && kind != 3 && kind != 4 && kind != 5 || events.isEmpty()) {
            flushPendingEvents()
            Verbose.debugD({ "Dispatching gesture event of type ${event.kind}" }, Verbose.LogTag.DEFAULT)
            dispatchEvent(event, touchContext)
            return
        }

        // A swipe ends a scroll: send the scroll, then the swipe at the scroll's last point.
        val firstEvent = events[0]
        // The merged event copies the first queued step, carries all steps as subEvents, and is
        // dispatched with the first step's context. Three steps followed by a kind-3 fling give
        // one kind-11 event with three sub-events, then the kind-3 event.
        val merged = firstEvent.sourceRef.duplicate()
        val subEvents = ArrayList<TapEvent>(events.size)
        for (pending in events) {
            subEvents.add(pending.sourceRef)
        }
        merged.subEvents = subEvents
        merged.refresh()
        merged.kind = 11
        dispatchEvent(merged, firstEvent.target)
        // The swipe is a copy of the last scroll step relabelled with the fling kind, but it is
        // dispatched with the fling's own touch context.
        val swipe = events[events.size - 1].sourceRef.duplicate()
        swipe.kind = kind
        dispatchEvent(swipe, touchContext)
        // Cleared only after both dispatches, so a failure partway through leaves the steps
        // queued.
        events.clear()
    }

    /**
     * The first call for a given TapEvent instance only stores a new tap record. A later call with
     * the same instance adds an update event carrying the record's gestureId, the gesture data and
     * the target view as JSON, or null when there is no target.
     */
    fun emitCachedEvent(
        td: SessionStore2,
        event: TapEvent,
        skipRecordInsert: Boolean,
        timestampUs: Long,
    ) {
        // Lookup and insert share one lock, so two threads cannot both create a record for the
        // same event.
        val pair = synchronized(touchStates) {
            val cached = touchStates[event]
            if (cached == null) {
                val new = GestureUtils.createTapRecord(td, event, skipRecordInsert, timestampUs)
                touchStates[event] = new
                // A non-local return from the inline synchronized block: it leaves emitCachedEvent
                // entirely after the insert.
                return
            }
            cached
        }

        val p = event.targetView
        val payload = when (p) {
            null -> null
            else -> p.toJson().toString()
        }

        val element = GestureScreenActionUpdated(pair.gestureId, event.gestureData, payload)
        td.addEvent(element)
    }

    /**
     * Links a view reported after the fact to a recent gesture that has no view yet, scanning
     * newest first. If none matches, or a coordinate is NaN, the view is queued in recentViews
     * instead.
     */
    fun recordTapTarget(viewState: ViewState, x: Float, y: Float) {
        if (!x.isNaN() && !y.isNaN()) {
            val container = AppContainer.getInstance()
            val sessionTimeUs = container.eventBus.elapsedMicros()
            val touchX = x.roundToInt()
            val touchY = y.roundToInt()
            val td = container.sessionStore
            val sessions = td.gestureEvents

            // Gestures that already got a view through a view event are skipped, so one gesture is
            // never given two views.
            val occupiedGestureIds = buildSet {
                for (event in td.viewEvents) {
                    if (event.screenActionJson != null) {
                        add(event.gestureId)
                    }
                }
            }

            for (i in sessions.indices.reversed()) {
                val session = sessions[i]
                val delta = sessionTimeUs - session.timestamp
                // Only gestures from the last second count: now at 5,300,000 µs and a gesture at
                // 4,800,000 gives 500,000, which is inside; a gesture time after now gives a
                // negative delta and is skipped.
                if (delta in 0..1_000_000L) {
                    val snapshot = session.screenActionSnapshot
                    if (snapshot.screenActionJson == null && session.gestureId !in occupiedGestureIds) {
                        val tx = snapshot.touchX
                        val ty = snapshot.touchY
                        when {
                            // Exact match on rounded coordinates, where roundToInt takes 10.5 to
                            // 11, links the view without a bounds check.
                            tx == touchX && ty == touchY -> {
                                td.addEvent(GestureScreenActionUpdated(session.gestureId, null, viewState.toJson().toString()))
                            }

                            else -> {
                                val bounds = viewState.bounds
                                // Missing bounds, or bounds that do not hold the gesture's point,
                                // move on to the next older gesture.
                                if (bounds == null || !bounds.contains(tx, ty)) continue
                                td.addEvent(GestureScreenActionUpdated(session.gestureId, null, viewState.toJson().toString()))
                            }
                        }
                        // Sets the default facade if none is set; the cast throws
                        // ClassCastException when a facade of another type is installed.
                        val facadeOwner = AppContainer.getInstance()
                        if (facadeOwner.internalApiFacade == null) {
                            facadeOwner.internalApiFacade = ApiFacadeDefaults.facade
                        }
                        facadeOwner.internalApiFacade as DefaultInternalApiFacade
                        // A matched view is consumed here and never enters recentViews.
                        return
                    }
                }
            }
        }

        // Keeps the 16 newest views: adding a 17th drops the oldest.
        synchronized(recentViews) {
            recentViews.addLast(viewState)
            while (recentViews.size > 16) {
                recentViews.removeFirst()
            }
        }

        val facadeOwner = AppContainer.getInstance()
        if (facadeOwner.internalApiFacade == null) {
            facadeOwner.internalApiFacade = ApiFacadeDefaults.facade
        }
        facadeOwner.internalApiFacade as DefaultInternalApiFacade
    }

    /**
     * Chooses the view a tap landed on and always ends by handing it, or null, to a
     * TouchEventRecorder. The exception is an occluded screen, which records the tap with no view
     * lookup. Sources are tried in order: recent views on flutter, the touch-down snapshot, then a
     * live scan of tracked views.
     */
    fun resolveTouchTarget(event: TapEvent, touchContext: TouchContext) {
        val td = AppContainer.getInstance().sessionStore
        val timestampUs = touchContext.rawSessionTimeUs
        val screenTransition = td.sessionAt(timestampUs)
        val screenName = screenTransition?.screenName
        val occlusion: UXCamOcclusion? = RecordingUtils.findOcclusion(screenName)
        var hasEmbeddedView = false
        val hasOcclusion = occlusion != null
        val tagger = ScreenTagger.instance ?: ScreenTagger().also { ScreenTagger.instance = it }
        val engine: AITextOcclusionEngine? = tagger.aiEngine
        // The fallback engine class may be missing at runtime.
        val isAiOcclusion = if (engine != null) {
            try {
                // isInstance also returns false for subclasses that are not this type, so only the
                // fallback engine and its subclasses count as AI occlusion.
                ScreenshotFallbackAITextOcclusionEngine::class.java.isInstance(engine)
            } catch (e: ClassNotFoundException) {
                Verbose.debugW({ "AI text occlusion engine check failed: ${e.message}" }, Verbose.LogTag.DEFAULT)
                false
            } catch (e: LinkageError) {
                Verbose.debugW({ "AI text occlusion engine check failed: ${e.message}" }, Verbose.LogTag.DEFAULT)
                false
            }
        } else {
            false
        }
        // Gestures are marked occluded only when the occlusion suppresses gestures and the
        // fallback AI engine is not the one in use.
        val occludeGestures = hasOcclusion && occlusion != null && occlusion.isWithoutGesture && !isAiOcclusion
        val trackedViews = ViewTreeTracker.trackedViews

        // Any occlusion except AI text occlusion served by the fallback engine skips target
        // resolution: the tap is recorded from the cached event and fed to the tap buffer.
        if (hasOcclusion && occlusion != null && (occlusion !is UXCamAITextOcclusion || !isAiOcclusion)) {
            emitCachedEvent(td, event, occludeGestures, timestampUs)
            appendToBuffer(event)
            return
        }

        // Each return path below calls onTargetResolved once on this recorder.
        val callback = TouchEventRecorder(this, event, td, occludeGestures, timestampUs)

        // On flutter, the first recent view, oldest first, whose bounds contain the screen point
        // is taken and removed. Without a match the oldest is taken, and an empty queue gives
        // null.
        if (PlatformInfo.framework == "flutter") {
            var bestView: ViewState? = null

            synchronized(recentViews) {
                if (!recentViews.isEmpty()) {
                    var matched: ViewState? = null
                    val iterator = recentViews.iterator()
                    while (iterator.hasNext()) {
                        val viewState = iterator.next()
                        val bounds = viewState.bounds
                        if (bounds != null && bounds.contains(event.screenX, event.screenY)) {
                            matched = viewState
                            break
                        }
                    }
                    if (matched != null) {
                        recentViews.remove(matched)
                        bestView = matched
                    } else {
                        bestView = recentViews.pollFirst()
                    }
                }
            }

            callback.onTargetResolved(bestView)
            return
        }

        // Hit-test the views captured when the touch went down, topmost first
        val matchedView = touchContext.screenActionSnapshot.trail.let { trail ->
            val x = event.x
            val y = event.y
            (trail.indices.reversed()).firstNotNullOfOrNull { index ->
                val bounds = trail[index].bounds
                // This hit test uses event.x and event.y, while the flutter path uses screenX and
                // screenY.
                if (bounds != null && bounds.contains(x, y)) trail[index] else null
            }
        }

        if (matchedView != null) {
            callback.onTargetResolved(matchedView)
            return
        }

        val sessionName = AppContainer.getInstance().sessionStore.currentSessionName().ifEmpty { "unknown" }
        val context = Closer.currentContext()

        // No Activity or no tracked views means there is nothing to scan, so the tap is recorded
        // without a target.
        if (context !is Activity || trackedViews.isEmpty()) {
            callback.onTargetResolved(null)
            return
        }

        if (AppContainer.getInstance().sessionRepository.activityData == null) {
            callback.onTargetResolved(null)
            return
        }

        val allViews = viewFinder.findViews(context, AppContainer.getInstance().screenRecordConfig.filters)
        // The first responsive tracked view wins; if none is responsive, the first tracked view is
        // used.
        val primaryView = trackedViews.firstOrNull { (it as UXCamView).isResponsive() } as UXCamView?
            ?: trackedViews.firstOrNull() as UXCamView?

        if (primaryView == null) {
            callback.onTargetResolved(null)
            return
        }

        val nativeRootView = primaryView.view.get()
        // The root's first child is compared by class name with the trace-update overlay string;
        // when it matches, the second tracked view is used. For [overlayRoot, button], button
        // becomes the target.
        val hasTraceOverlay = nativeRootView is ViewGroup &&
                nativeRootView.childCount > 0 &&
                nativeRootView.getChildAt(0).javaClass.name
                    .contains("com.facebook.react.views.traceupdateoverlay.TraceUpdateOverlay")

        val selectedView = if (hasTraceOverlay && trackedViews.size > 1)
            trackedViews[1] as UXCamView
        else
            primaryView

        // The collector gets the non-null scanned views before occlusions and composables are read
        // from it.
        val collector = tagger.getOcclusionSource()
        collector.updateRoots(allViews.orEmpty().filterNotNull())
        val occludeViews = collectOccludeViews(allViews, event)

        val targetView = selectedView.view?.get()
        if (targetView is EditText) {
            try {
                // A full-screen rule for this screen sets hasEmbeddedView for the text field
                // occluder. Any exception from the rules or the occluder is ignored, so resolution
                // continues with the views gathered so far.
                if (tagger.registry.resolveRules(com.uxcam.screenshot.occlusion.ScreenName(sessionName)).fullScreen != null) {
                    hasEmbeddedView = true
                }
                occludeViews.addAll(tagger.textFieldOccluder.occludeTextField(targetView, occludeViews, hasEmbeddedView).views)
            } catch (_: Exception) {
            }
        }

        val occludedComposables = collector.occludeComposables()
        val dataHook = DataHook.instance ?: DataHook().also { DataHook.instance = it }
        val dataHookResult = dataHook.occlusionHook()
        if (dataHookResult != null) {
            // The hook result receives the same list, including any views the text field occluder
            // added.
            dataHookResult.occludedViews = occludeViews
        }

        // The weak reference may have been cleared since the scan; a gone view yields no target.
        if (selectedView.view.get() == null) {
            callback.onTargetResolved(null)
            return
        }

        val composableBounds = ArrayList<OccludeComposable>()
        for (composable in occludedComposables) {
            // Bounds are local to the compose view; shifted by its position they are in the
            // window, as the tap point is.
            if (composable.view.get() == null) continue
            // Worked shift: a composable at x 10 inside a compose view at parentX 100 gets window
            // left 110; right is shifted by the same 100.
            composableBounds.add(OccludeComposable(
                composable.view, composable.x + composable.parentX, composable.y + composable.parentY,
                composable.right + composable.parentX, composable.bottom + composable.parentY,
                composable.parentX, composable.parentY, composable.identifier,
            ))
        }

        val tapX = event.x.toFloat()
        val tapY = event.y.toFloat()

        // A tap inside any occluded composable is recorded with no target, so nothing about the
        // composable is sent.
        if (composableBounds.isNotEmpty()) {
            for (occluded in composableBounds) {
                if (RectF(occluded.x, occluded.y, occluded.right, occluded.bottom).contains(tapX, tapY)) {
                    callback.onTargetResolved(null)
                    return
                }
            }
        }

        val hookedView = selectedView.view.get()
        // A missing hook or a cleared view gives null, which counts as not sensitive.
        val isOccluded: Boolean? = if (hookedView != null) {
            (DataHook.instance ?: DataHook().also { DataHook.instance = it }).occlusionHook()?.isOccluded(hookedView)
        } else {
            null
        }
        val isSensitive = isOccluded == true
        val describer = inspector.viewDescriber as SdkUtils
        val resolvedView = selectedView.view.get()
        var target: ViewState? = null

        try {
            // If the reference was cleared since the check, !! throws here; the catch below leaves
            // target null.
            val view = resolvedView!!
            val className = view.javaClass.name
            val attributes: JSONArray = SdkUtils.superclassNames(view.javaClass)
            val viewId = view.id
            var resourceName = ""
            try {
                // getResourceName throws for ids with no resource, such as View.NO_ID; the name
                // then stays empty.
                resourceName = view.resources.getResourceName(view.id)
            } catch (_: Exception) {
            }

            // Sensitive views keep their bounds and position but have their resource name and
            // class name blanked.
            val viewState = ViewState(
                viewId,
                if (isSensitive) "" else resourceName,
                selectedView.rect,
                selectedView.position,
                if (isSensitive) "" else className,
                selectedView,
                attributes,
            )

            // Only non-sensitive views get a name, an event type and their collected value;
            // sensitive ones get event type -1.
            if (!isSensitive) {
                viewState.applyViewName(selectedView.viewName)
                viewState.eventType = selectedView.eventType
                SdkUtils.collectViewValue(view, viewState)
            } else {
                viewState.eventType = -1
            }

            viewState.source = "onTouchEvent"
            target = viewState
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        // A null target here means building the view state failed.
        callback.onTargetResolved(target)
    }

    /**
     * The session store lock serializes dispatches from every caller. Target resolution is skipped
     * when the touch hits a gesture-blocking occluded view, except for kind 10, which bypasses
     * that check.
     */
    fun dispatchEvent(event: TapEvent, touchContext: TouchContext) {
        synchronized(AppContainer.getInstance().sessionStore) {
            AppContainer.getInstance().prepareSession()
            if (event.kind == 10 || !isTouchOnOccludedView(event)) {
                resolveTouchTarget(event, touchContext)
            }
        }
    }

    /**
     * Sends queued scroll steps as one kind-11 event with the first step's context and no trailing
     * swipe; it does nothing when the queue is empty.
     */
    fun flushPendingEvents() {
        val events = pendingEvents
        if (events.isEmpty()) return

        val firstEvent = events[0]
        val merged = firstEvent.sourceRef.duplicate().apply {
            kind = 11
            subEvents = ArrayList<TapEvent>(events.size).apply {
                for (pending in events) {
                    add(pending.sourceRef)
                }
            }
            refresh()
        }
        dispatchEvent(merged, firstEvent.target)
        events.clear()
    }

    // ── Buffered gesture appending ─────────────────────────────────────────────

    fun appendToBuffer(event: TapEvent) {
        // Only kinds 0 and 1, single and double tap, are buffered. A tap too far from the last one
        // in space or time, or following a non-tap, first flushes the buffer. Last tap at
        // (100,100) at 1.0 s and new tap at (103,104) at 1.3 s give a distance of 5 and a gap of
        // 0.3 s.
        val buffer = touchBuffer ?: return

        if (event.kind != 0 && event.kind != 1) return

        if (buffer.taps.isEmpty()) {
            buffer.addTap(event)
            return
        }

        val last = buffer.taps[buffer.taps.size - 1]
        val dx = event.y - last.y
        val ds = event.x - last.x
        val dist = sqrt((ds * ds + dx * dx).toDouble()).toFloat()
        val dt = event.timeSeconds - last.timeSeconds

        val sameKind = last.kind == 0 || last.kind == 1
        val withinRadius = dist <= buffer.radius
        val withinTime = dt <= buffer.threshold

        if (!sameKind || !withinRadius || !withinTime) {
            buffer.flush()
        }
        buffer.addTap(event)
    }

    // ── Hit-testing against occluded views ────────────────────────────────────

    fun isTouchOnOccludedView(event: TapEvent): Boolean {
        // Uses screen coordinates and the views' on-screen positions. A current context that is
        // not an Activity throws ClassCastException, which is caught, so the result is false.
        val touchX = event.screenX
        val touchY = event.screenY

        try {
            val activity = Closer.currentContext() as Activity?
            if (activity != null) {
                if (AppContainer.getInstance().sessionRepository.activityData != null) {
                    val allViews = viewFinder.findViews(activity, AppContainer.getInstance().screenRecordConfig.filters)

                    if (!allViews.isNullOrEmpty()) {
                        val occludeViews = collectOccludeViews(allViews, event)

                        // Only occlusions flagged to stop gesture tracking whose view is still
                        // referenced and shown count. Both edges are inclusive, so a view at left
                        // 0 and width 100 matches x from 0 to 100.
                        val hit = occludeViews.any { occluded ->
                            if (!occluded.stopTrackingGestures) return@any false

                            val view = occluded.view.get() ?: return@any false
                            if (!view.isShown) return@any false

                            val loc = IntArray(2)
                            view.getLocationOnScreen(loc)
                            val left = loc[0]
                            val top = loc[1]
                            touchX in left..(left + view.width) &&
                                    touchY in top..(top + view.height)
                        }
                        if (hit) return true
                    }
                }
            }
        } catch (error: Exception) {
            // Any failure reports no hit, so the gesture goes on to target resolution.
            Verbose.debugW({ "Failed to check occluded views: ${error.message}" }, Verbose.LogTag.EVENT)
        }
        return false
    }

    // ── GestureDetector.OnGestureListener ─────────────────────────────────────

    override fun onDown(event: MotionEvent): Boolean {
        if (event != null) {
            // Queued scroll steps belong to the previous gesture, so they are sent before the new
            // context replaces the old one.
            flushPendingEvents()
            touchContext = createDefaultTouch()
            // captureTouchDown returns early while ViewTreeTracker.isEnabled is true; clearing it
            // here lets that call build a snapshot.
            ViewTreeTracker.isEnabled = false
        }

        if (AppContainer.getInstance().screenRecordConfig.isEnabled) {
            val isScanning = ViewTreeTracker.isScanning
            val key = PlatformInfo.framework.orEmpty()
            val dataHook = DataHook.instance ?: DataHook().also { DataHook.instance = it }
            val hook = dataHook.screenScanner()
            val tracker = ViewTreeTracker(key, hook)
            // The scan runs with the framework name as key and the data hook's screen scanner; a
            // current context that is not an Activity passes null.
            tracker.loopLayout(Closer.currentContext() as? Activity)
        }
        return false
    }

    override fun onFling(
        start: MotionEvent?,
        current: MotionEvent,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        // With no start event, no direction can be computed, so the fling is ignored.
        if (start == null || current == null) return false

        // Compute swipe angle
        var angle =
            atan2(
                (start.rawY - current.rawY).toDouble(),
                (current.rawX - start.rawX).toDouble(),
            ) + PI
        // Gives the movement angle with y pointing up, in degrees from 0 to below 360. Rightward
        // is 0, upward 90, leftward 180 and downward 270. An upward swipe has atan2 90°, plus PI
        // gives 270°, plus 180 gives 450, and mod 360 gives 90.
        angle = (angle * 180.0 / PI + 180.0) % 360.0

        // The ranges are checked in order, so exactly 45 counts as up (1) and exactly 315 as down
        // (2). Anything between 135 and 225, leftward, becomes 3.
        val direction = when {
            angle in 45.0..135.0 -> 1
            angle in 0.0..45.0 || angle in 315.0..360.0 -> 4
            angle in 225.0..315.0 -> 2
            else -> 3
        }

        val endX = current.rawX
        val endY = current.rawY
        // Down dispatches kind 3 and up kind 2 when vertical speed passes 100; right dispatches
        // kind 5 and left kind 4 when horizontal speed passes 100. Slower flings record nothing.
        when {
            direction == 2 && abs(velocityY) > 100f ->
                dispatchGesture(endX, endY, 3)

            direction == 1 && abs(velocityY) > 100f ->
                dispatchGesture(endX, endY, 2)

            direction == 4 && abs(velocityX) > 100f ->
                dispatchGesture(endX, endY, 5)

            direction == 3 && abs(velocityX) > 100f ->
                dispatchGesture(endX, endY, 4)
        }
        return false
    }

    override fun onScroll(
        start: MotionEvent?,
        current: MotionEvent,
        deltaX: Float,
        deltaY: Float,
    ): Boolean {
        if (start == null || current == null) return false

        // The first scroll of a gesture also queues the start point, so the merged scroll begins
        // where the finger went down. onDown flushes the queue, which keeps it to one gesture.
        if (pendingEvents.isEmpty()) {
            dispatchGesture(start.rawX, start.rawY, 12)
        }
        dispatchGesture(current.rawX, current.rawY, 12)
        return false
    }

    override fun onShowPress(event: MotionEvent) { /* no-op */ }

    override fun onSingleTapUp(event: MotionEvent): Boolean = false

    override fun onLongPress(event: MotionEvent) {
        if (event != null) {
            // Long presses are recorded as kind 6 at the press point.
            dispatchGesture(event.rawX, event.rawY, 6)
        }
    }

    // ── GestureDetector.OnDoubleTapListener ───────────────────────────────────

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        if (event != null) {
            // Single taps confirmed by the detector are recorded as kind 0.
            dispatchGesture(event.rawX, event.rawY, 0)
        }
        return false
    }

    override fun onDoubleTapEvent(event: MotionEvent): Boolean = false

    override fun onDoubleTap(event: MotionEvent): Boolean {
        // Recorded as kind 1; the detector passes the down event of the first tap, so the point is
        // where the first tap landed.
        dispatchGesture(event.rawX, event.rawY, 1)
        return false
    }

    // ── ScaleGestureDetector.SimpleOnScaleGestureListener ─────────────────────

    override fun onScale(detector: ScaleGestureDetector): Boolean = false

    // ── Companion helpers ──────────────────────────────────────────────────────

    companion object {
        /**
         * Wraps every occlusion registered under the root view of each entry in
         * [drawableViews] as a [UXCamOccludeView] tagged with the event's activity name.
         */
        @JvmStatic
        fun collectOccludeViews(
            drawableViews: List<DrawableViewEntry?>?,
            event: TapEvent,
        ): ArrayList<UXCamOccludeView> {
            val results = ArrayList<UXCamOccludeView>()
            // A null list yields an empty result rather than null.
            if (drawableViews == null) return results

            val tagger = ScreenTagger.instance ?: ScreenTagger().also { ScreenTagger.instance = it }
            val activityName = event.activityName

            for (entry in drawableViews) {
                if (entry == null) continue

                // Occlusions are looked up per window root, so entries that share one root each
                // add that root's occlusions again.
                val root = entry.view.rootView
                val windowRoot = com.uxcam.screenshot.viewocclusion.ViewRoot(root)

                for (occlusion in tagger.tagMaps.e(windowRoot)) {
                    val target = occlusion.view
                    // Occlusions from the MANUAL source are flagged as manual on the wrapper.
                    val isManual = occlusion.source == com.uxcam.screenshot.viewocclusion.ViewSource.MANUAL

                    val wrapper = UXCamOccludeView(isManual)
                    // A WeakReference is held so the wrapper does not keep the view alive;
                    // isTouchOnOccludedView skips wrappers whose view has been collected.
                    wrapper.setView(WeakReference(target))
                    // This flag decides whether isTouchOnOccludedView treats a hit on this view as
                    // blocking the gesture.
                    wrapper.setStopTrackingGestures(occlusion.blockGestures)
                    wrapper.setActivityName(activityName)

                    results += wrapper
                }
            }
            return results
        }

        /**
         * Creates a [TouchContext] for the current session time with an empty snapshot.
         */
        @JvmStatic
        fun createDefaultTouch(): TouchContext {
            // Uses the same event bus clock that recordTapTarget reads when it compares gesture
            // times.
            val sessionTimeUs = AppContainer.getInstance().eventBus.elapsedMicros()
            val emptySnapshot = ScreenActionSnapshot.EMPTY
            return TouchContext(sessionTimeUs, emptySnapshot)
        }
    }
}
