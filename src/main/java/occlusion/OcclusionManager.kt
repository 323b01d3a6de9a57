/*
 * Builds on first use, and then caches, a graph of screenshot-capture and occlusion components.
 * Each getter returns its field if set, or else builds the object from other getters and the
 * shared ScreenTagger, creating that tagger if it is absent. getCaptureController pulls in the
 * capture session, which in turn pulls in the view host, scroll pipeline, bitmap pool, reporter,
 * renderer and both WebView and marker occlusion. captureConfig is shared state: each copyWith
 * starts from its current value, so the order in which getters first run decides the config each
 * component receives. invalidateAll tears the graph down, so the next getter call rebuilds it from
 * scratch.
 */
package occlusion

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.view.ViewGroup
import app.lifecycle.CaptureReporter
import app.support.SdkUtils
import app.wrapper.ScreenHost
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.capture.BitmapPool
import com.uxcam.screenshot.capture.FeatureFlags
import com.uxcam.screenshot.capture.FrameCaptureController
import com.uxcam.screenshot.capture.FrameCapturer
import com.uxcam.screenshot.capture.OcclusionConfig
import com.uxcam.screenshot.capture.OcclusionCoordinator
import com.uxcam.screenshot.capture.OcclusionRectCollector
import com.uxcam.screenshot.capture.OcclusionRenderer
import com.uxcam.screenshot.capture.OcclusionSnapshot
import com.uxcam.screenshot.capture.OrchestratorConfig
import com.uxcam.screenshot.capture.PipelineSelector
import com.uxcam.screenshot.capture.ScreenshotCapturer
import com.uxcam.screenshot.viewocclusion.OcclusionDetector
import com.uxcam.screenshot.viewocclusion.WebViewCache
import java.lang.ref.WeakReference
import keyboard.KeyboardOverlayConfig
import keyboard.OverlayAnimation
import keyboard.OverlayPlacement
import kotlin.math.min
import kotlinx.coroutines.cancel
import marker.MarkerRegistry
import overlay.OcclusionOverlayDelegate
import overlay.OcclusionOverlayDrawable
import tagging.ScreenTagger
import util.ArrayUtils

class OcclusionManager {

    /**
     * The cached host is given the application context, not the caller's, so later calls return it
     * no matter which context they pass.
     */
    fun getViewCache(context: Context): ScreenHost {
        viewCache?.let { return it }
        val cache = ScreenHost(
            context = context.applicationContext,
            taskDispatcher = getDispatcher()
        )
        viewCache = cache
        return cache
    }

    var viewCache: ScreenHost? = null

    /**
     * The pool's byte limit is computed once, on the first call, from that context's memory and
     * display. Later calls reuse it unchanged until invalidateAll clears the field.
     */
    fun getCaptureBudget(context: Context): BitmapPool {
        captureBudget?.let { return it }
        val budget = BitmapPool(
            maxBytes = computeCacheBudget(context),
            logger = getDispatcher(),
            context = context
        )
        captureBudget = budget
        return budget
    }

    var captureBudget: BitmapPool? = null

    /**
     * A single reporter instance is handed to every component built here as its logger or task
     * dispatcher.
     */
    fun getDispatcher(): CaptureReporter {
        if (dispatcher == null) {
            dispatcher = CaptureReporter()
        }
        return dispatcher as CaptureReporter
    }

    @get:JvmName("dispatcherField")
    var dispatcher: CaptureReporter? = null

    /**
     * The first call builds the whole capture graph through getCaptureSession and
     * getOverlayManager. Its result collector shares the renderer, WebView detector and tagger
     * registry with that session.
     */
    internal fun getCaptureController(context: Context): ScreenshotCapturer {
        captureController?.let { return it }

        if (ScreenTagger.sharedInstance == null) {
            ScreenTagger.sharedInstance = ScreenTagger()
        }
        val tagger = ScreenTagger.sharedInstance!!
        val coordinator = OcclusionCoordinator(
            occlusionDecisionRepository = tagger.registry,
            screenshotStateHolder = tagger.mapState
        )

        val capturer = ScreenshotCapturer(
            orchestrator = getCaptureSession(context),
            occlusionAnalyzer = coordinator,
            callback = OcclusionRectCollector(
                getOverlayManager(),
                tagger.sdkUtils,
                tagger.tagMaps,
                tagger.registry,
                getWebViewOcclusion()
            )
        )

        captureController = capturer
        return capturer
    }

    internal var captureController: ScreenshotCapturer? = null
    private fun getCaptureSession(context: Context): FrameCapturer {
        captureSession?.let { return it }

        // The second copyWith starts from the config stored here. captureConfig therefore takes
        // the computed budget first and then the values 0L and 0xE0, and only that final result,
        // cfg, goes to the session.
        captureConfig = OrchestratorConfig.copyWith(captureConfig ?: OrchestratorConfig(),
            computeCacheBudget(context), false, 0xC0
        )

        val cfg = OrchestratorConfig.copyWith(captureConfig ?: OrchestratorConfig(),
            0L, false, 0xE0
        )
        captureConfig = cfg

        if (ScreenTagger.sharedInstance == null) {
            ScreenTagger.sharedInstance = ScreenTagger()
        }
        val tagger = ScreenTagger.sharedInstance!!
        // Arguments are evaluated left to right, so getScrollPipeline runs after cfg is stored. If
        // the pipeline is not cached yet, it replaces captureConfig with its own copy, which
        // leaves the session holding cfg while the field holds the pipeline's version.
        val session = FrameCapturer(
            getViewCache(context),
            getScrollPipeline(context),
            getCaptureBudget(context),
            getDispatcher(),
            cfg,
            getOverlayManager(),
            tagger.sdkUtils,
            tagger.tagMaps,
            tagger.registry,
            getWebViewOcclusion(),
            getMarkerOcclusion()
        )
        captureSession = session
        return session
    }

    internal var captureSession: FrameCapturer? = null

    /**
     * The pipeline's config is copied from whatever captureConfig holds at first call, with the
     * scroll_delta_compensation flag read at that moment. The copy is stored back as the new
     * shared config.
     */
    fun getScrollPipeline(context: Context): PipelineSelector {
        scrollPipeline?.let { return it }
        val cfg = OrchestratorConfig.copyWith(captureConfig ?: OrchestratorConfig(),
            0L,
            FeatureFlags.isEnabled("scroll_delta_compensation"), 0x40
        )
        captureConfig = cfg
        val pipeline = PipelineSelector(
            hostView = getViewCache(context),
            logger = getDispatcher(),
            captureConfig = cfg
        )
        scrollPipeline = pipeline
        return pipeline
    }

    var scrollPipeline: PipelineSelector? = null

    /**
     * Limits the pool to three full ARGB screens or one twentieth of available memory capped at
     * 100 MB, whichever is smaller. Example: with 3000 MB available, 150 is capped to 100 MB
     * (104857600 bytes). A 1080x2400 screen gives 10368000 bytes, times three is 31104000, so
     * 31104000 is returned.
     */
    private fun computeCacheBudget(context: Context): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // Despite the name, this is memory available at call time, floored to whole megabytes.
        val totalMemoryMb = memInfo.availMem / (1024 * 1024)
        val capMb = min(100L, totalMemoryMb / 20)
        val dm = context.resources.displayMetrics
        val screenBytes = (dm.widthPixels * dm.heightPixels * 4).toLong()
        val threeBuffersBytes = screenBytes * 3
        val maxSizeBytes = min(threeBuffersBytes, capMb * 1024 * 1024)
        return maxSizeBytes
    }

    /**
     * Adds one overlay drawable per decor view, only while marker_based_occlusion is enabled. It
     * locks the same viewStates map that invalidateAll releases, so a view is never given two
     * drawables.
     */
    fun attachOverlay(decorView: ViewGroup) {
        val resolver = getMarkerOcclusion() ?: return

        synchronized(resolver.viewStates) {
            val set = resolver.viewStates
            if (set[decorView] == null) {
                val drawable = OcclusionOverlayDrawable(
                    target = OcclusionOverlayDelegate()
                )
                drawable.decorViewRef = WeakReference(decorView)
                // Bounds take the decor view's size at this moment, so a view not yet laid out
                // gets empty bounds.
                drawable.setBounds(0, 0, decorView.width, decorView.height)
                decorView.overlay.add(drawable)
                decorView.viewTreeObserver.addOnPreDrawListener(drawable.preDrawListener)
                decorView.invalidate()

                // Recording the drawable here is what lets invalidateAll release it later.
                set[decorView] = drawable
            }
        }
    }

    //Marker-based occlusion
    @get:JvmName("markerOcclusionField")
    internal var markerOcclusion: FrameCaptureController? = null

    /**
     * Returns null whenever the flag is off, even if a controller was created earlier. When the
     * new WebView pipeline flag is on, the filter shares the webViewCache field with
     * getWebViewOcclusion. Otherwise it gets its own cache that is not stored in webViewCache, so
     * HasOcclusionContentFunction will not see it.
     */
    internal fun getMarkerOcclusion(): FrameCaptureController? {
        if (!FeatureFlags.isEnabled("marker_based_occlusion")) {
            return null
        }
        if (markerOcclusion == null) {
            markerOcclusion = FrameCaptureController(
                detector = MarkerRegistry(OcclusionOverlayDelegate(), 24),
                resultTable = androidx.appcompat.app.i(9),
                viewOcclusionFilter = if (FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled")) {
                    webViewCache ?: WebViewCache().also { webViewCache = it }
                }else{
                    WebViewCache()
                },
                logger = getDispatcher(),
                occlusionCheck = HasOcclusionContentFunction(this)
            )
        }
        return markerOcclusion
    }

    var webViewCache: WebViewCache? = null

    @get:JvmName("overlayManagerField")
    internal var overlayManager: OcclusionRenderer? = null
    /**
     * The keyboard overlay uses window insets only when the flag is on and the device runs API 30
     * (R) or later. Otherwise it falls back to DECOR_DELTA with a zero minimum height.
     */
    internal fun getOverlayManager(): OcclusionRenderer {
        overlayManager?.let { return it }

        // Keyboard overlay configuration
        val keyboardConfig = if (FeatureFlags.isEnabled("keyboard_overlay_insets") &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            KeyboardOverlayConfig(
                placement = OverlayPlacement.INSETS,          // Android 11+
                animation = OverlayAnimation.ANIMATED,
                minKeyboardHeightPx = 8,
                true
            )
        } else {
            KeyboardOverlayConfig(
                placement = OverlayPlacement.DECOR_DELTA,
                animation = OverlayAnimation.ANIMATED,
                minKeyboardHeightPx = 0,
                false
            )
        }

        // Feature flags are read once, when the renderer is first built. Later flag changes take
        // effect only after invalidateAll.
        val occlusionConfig = OcclusionConfig(
            enableAITextOcclusion = FeatureFlags.isEnabled("ai_text_occlusion"),
            keyboardOverlayConfig = keyboardConfig
        )
        if (ScreenTagger.sharedInstance == null) {
            ScreenTagger.sharedInstance = ScreenTagger()
        }
        val tagger = ScreenTagger.sharedInstance!!
        overlayManager = OcclusionRenderer(
            sensitiveViewRegistry = tagger.tagMaps,
            composableOcclusionSource = tagger.getOcclusionSource(),
            screenshotStateHolder = tagger.mapState,
            occlusionRulesRepository = tagger.decisionAdapter,
            aiTextEngine = tagger.aiEngine,
            logger = getDispatcher(),
            config = occlusionConfig
        )
        return overlayManager as OcclusionRenderer
    }

    @get:JvmName("webViewOcclusionField")
    var webViewOcclusion: OcclusionDetector? = null

    /**
     * Returns null while the new WebView pipeline flag is off. Otherwise it builds one detector
     * over the shared webViewCache, creating that cache if absent.
     */
    fun getWebViewOcclusion(): OcclusionDetector? {
        if (!FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled")) {
            return null
        }
        webViewOcclusion?.let { return it }
        webViewOcclusion = OcclusionDetector(
            cache = if (FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled")) {
                webViewCache ?: WebViewCache().also { webViewCache = it }
            }else{
                null
            },
        )
        return webViewOcclusion
    }

    /**
     * Tears down in dependency order. It clears and stops live resources first, then nulls every
     * cached field, so that each getter rebuilds on its next call.
     */
    fun invalidateAll() {
        viewCache?.let { cache ->
            cache.entries.clear()
            cache.lastHost = null
        }
        scrollPipeline?.let { pipeline ->
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Lazy.isInitialized guards keep invalidation from creating the pixel-copy
                // pipeline or its state just to shut them down. The state is quit only if it is
                // still alive.
                if (pipeline.pixelCopyPipeline.isInitialized()) {
                    (pipeline.pixelCopyPipeline.value)?.let {
                        it.snapshotViews = null
                        it.webViewHashes = null
                        if (it.lazyState.isInitialized()) {
                            if (it.lazyState.value.isAlive) {
                                it.lazyState.value.quitSafely()
                            }
                        }
                    }
                }
            }
        }
        // The capturer's coroutine scope is cancelled before the field is dropped, so its running
        // jobs stop too.
        captureController?.let { it.scope.cancel() }
        captureController = null
        captureBudget = null
        viewCache = null
        captureSession = null

        captureConfig = null
        scrollPipeline = null
        overlayManager = null
        webViewOcclusion = null
        // Entries are cleared before the field is nulled, so any component still holding this same
        // cache object also sees it empty.
        webViewCache?.let { cache ->
            val count = cache.entries.size
            cache.entries.clear()
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "UXCam-WebViewCache Invalidated all cache entries ($count entries)",
                        Verbose.LogLevel.DEBUG,
                        tag
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        webViewCache = null

        // Drawables are released under the same lock attachOverlay uses, so an attach cannot run
        // halfway through a release.
        markerOcclusion?.let { resolver ->
            synchronized(resolver.viewStates) {
                resolver.viewStates.values.forEach { it.release() }
                resolver.viewStates.clear()
            }
        }
        markerOcclusion?.let { resolver ->

            synchronized(resolver.resultTable) {
                resolver.resultTable.let {
                    // Every slot of the array in field c is set to null over its full length, and
                    // b is reset to 0, while holding the resultTable lock.
                    val snapshots = it.c as Array<OcclusionSnapshot?>
                    ArrayUtils.clearRange(snapshots, 0, snapshots.size)
                    it.b = 0
                }
            }
        }

        // Nulled last, because both cleanup blocks above read it.
        markerOcclusion = null


    }

    /**
     * The shared base config that getScrollPipeline and getCaptureSession each copy from and
     * overwrite.
     */
    var captureConfig : OrchestratorConfig? = null

    companion object {
        /**
         * Volatile, so a write to this field from one thread is seen by other threads.
         */
        @Volatile
        var instance: OcclusionManager? = null
        val lock = SdkUtils(23)

        /** The shared manager, created once under [lock]. */
        fun instance(): OcclusionManager = lock.getSharedInstance()

        /**
         * Exposed to Java callers as sharedInstance, and returns the same object as instance().
         */
        @JvmName("sharedInstance")
        fun getInstance(): OcclusionManager = instance()

    }
}
