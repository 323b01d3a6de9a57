package app.session5

import android.app.Application
import app.fragments.FragmentWatcher
import app.session2.SessionCoordinator
import app.session4.FragmentStateSaver
import app.support.SdkUtils
import bc.ViewInspector
import app.ui.ResultListener
import util.FileUtils
import chain.HandlerChain
import com.uxcam.screenaction.log.Verbose
import events.EventProcessor
import filter.ViewFilter
import gesture.GestureConfig
import media.MediaTracker
import metrics.DeviceMetrics
import keys.KeyCache
import screenaction.ScreenActionModule
import tagging.ScreenTagger
import serialization.Serializer
import timeline.TimelineViewModel
import timeout.TimeoutHolder
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ServiceContainer(
    val screenshotModule: ScreenTagger,
    val screenActionModule: ScreenActionModule
) {
    companion object {
        /** The container once built; null before the first getInstance(). */
        @Volatile
        internal var current: ServiceContainer? = null

        /** The container, built on first use through the controller. */
        var instance: ServiceContainer
            @JvmName("instance") get() = getInstance()
            set(value) {
                current = value
            }

        @JvmStatic
        fun getInstance(): ServiceContainer = controller.getAppComponents()

        fun getAppComponents(): ServiceContainer = getInstance()

        /** The container whose session parts the checkpoint writes through. */
        fun getSessionComponents(): ServiceContainer = getInstance()

        /**
         * The names callers reach the container holder by.
         */
        @JvmField
        val instanceHolder = this

        @JvmField
        val container = this

        @JvmField
        val provider = this

        /** The container's component groups, reached through the holder: the container itself. */
        fun components(): ServiceContainer = getInstance()

        /** Reaches the container from the window callback and the touch listener. */
        @JvmField
        val controller = SessionHelper()
    }

    /** The names callers reach the container's parts by. */
    fun getAppComponents(): ServiceContainer = this

    @get:JvmName("appComponentsValue")
    val appComponents: ServiceContainer
        get() = this

    /**
     * Debug-log levels written to the session log when no logger is installed: 1 errors,
     * 2 warnings, 3 info, 4 all; 0 writes none.
     */
    @Volatile
    var logLevel = 0

    fun getHelper(): TrackingState = controller.getHelper()

    private var fragmentWatcher: FragmentWatcher? = null

    fun fragmentUtils(): FragmentWatcher = fragmentWatcher ?: FragmentWatcher().also { fragmentWatcher = it }

    /** The upload settings of the verified session (payload, mobile-data limit, retry count). */
    val uploadConfig: SessionPayload
        get() = sessionPayload

    val uploadSettings: SessionPayload
        get() = sessionPayload

    val screenRecordConfig: CaptureConfig
        get() = captureConfig

    /** The session clock (paused time excluded) that event times are taken from: the lifecycle's, started with the session. */
    @get:JvmName("eventBus")
    val eventBus: SessionClock
        get() = getLifecycleManager().timing

    fun getEventBus(): SessionClock = eventBus

    var internalApiFacade: Any?
        get() = internalApi
        set(value) {
            internalApi = value
        }

    /** Shared by the session services the session manager builds. */
    var observableState: ObservableState? = null

    @get:JvmName("sessionStoreValue")
    val sessionStore: SessionStore2
        get() = getSessionStore()

    @get:JvmName("sessionRepositoryValue")
    val sessionRepository: SessionManager2
        get() = getSessionRepository()

    @get:JvmName("repositoryHolderValue")
    val repositoryHolder: SessionManager2
        get() = getSessionRepository()

    @get:JvmName("sessionManagerValue")
    val sessionManager: SessionManager
        get() = getSessionManager()

    @get:JvmName("screenTaggingCoordinatorValue")
    val screenTaggingCoordinator: ScreenTaggingCoordinator
        get() = getScreenTaggingCoordinator()

    /** The coordinator keeps the activities seen resumed; they leave it when stopped. */
    val uploadScheduler: ScreenTaggingCoordinator
        get() = getScreenTaggingCoordinator()

    val sessionLifecycleManager: SessionLifecycleManager
        get() = getLifecycleManager()

    val sessionStopper: Lazy<SessionStopper>
        get() = getSessionManager().sessionStopper

    val gestureDetectors: TapHost
        get() = getTouchDetectors()

    /** The gesture handler the detectors report to; it buffers taps in the rage-tap tracker. */
    val gestureTrail = lazy {
        if (rageTapTracker == null) createRageClickDetector(RageClickConfig.DEFAULT)
        GestureHandler(ViewInspector(SdkUtils(0)), ViewFinder()).also { it.touchBuffer = rageTapTracker }
    }
    private var touchDetectors: TapHost? = null

    /** A rotation is recorded as a kind-10 (orientation) gesture, stamped with the new orientation. */
    fun onOrientationChanged() = gestureTrail.value.dispatchGesture(0f, 0f, 10)

    fun getTouchDetectors(): TapHost =
        touchDetectors ?: TapHost((FileUtils.applicationContext() as Application), gestureTrail.value).also { touchDetectors = it }

    fun getTapHost(): TapHost = getTouchDetectors()

    /** The session manager: its starter and stopper, for the cancel path. */
    fun getScreenActionComponent(): SessionManager = getSessionManager()

    /** The result listener the stopper's coordinator reports to. */
    fun getScreenshotRepository(): ResultListener = getResultListener()

    /** The window-root finder of the gesture handler; screenshots capture the roots it finds. */
    fun occlusionProvider(): ViewFinder = gestureTrail.value.viewFinder

    /** The session's key-value store the stopper's coordinator and the legacy uploads read. */
    fun getEventRelay(): KeyValueCache = getKeyValueCache()

    /** The local map of session id to upload state (the key-value store). */
    fun localSessionStore(): KeyValueCache = getKeyValueCache()

    /** The application's context holder: the settings the verification reads. */
    fun getAppContextHolder(): ConfigHolder = getConfigHolder()

    /** The session lifecycle; its stateHolder reports the current state. */
    val sessionStateController: SessionLifecycleManager
        get() = getLifecycleManager()

    /** The names callers reach the container's component groups by; each is this container. */
    fun components(): ServiceContainer = this

    fun core(): ServiceContainer = this

    fun session(): ServiceContainer = this

    fun sessionModule(): ServiceContainer = this

    internal fun sessionController(): SessionManager3 = getSessionController()

    /** The screen tagger that fragment changes and the current screen name go to. */
    fun screenTracker(): ScreenTaggingCoordinator = getScreenTaggingCoordinator()

    fun fragmentEventHandler(): ScreenTaggingCoordinator = getScreenTaggingCoordinator()

    /** The one fragment-callbacks object registered on every fragment manager. */
    var fragmentCallbacks: callbacks.FragmentLifecycleTracker? = null

    var fragmentLifecycleListener: callbacks.FragmentLifecycleTracker?
        get() = fragmentCallbacks
        set(value) {
            fragmentCallbacks = value
        }

    /** The session clock, paused time excluded. */
    fun timeline(): SessionClock = eventBus

    private var fragmentStateSaverSlot: FragmentStateSaver? = null

    /** The one fragment-state saver the lifecycle tracker, the session manager and the payload builder share. */
    fun fragmentStateSaver(): FragmentStateSaver =
        fragmentStateSaverSlot ?: FragmentStateSaver(SessionHelper(0), getEventProcessor().textHolder, UploadQueueState(QueueStore()), SessionHelper(0))
            .also { fragmentStateSaverSlot = it }

    private var deferredStartup: ActivityLifecycleTracker? = null
    private var sessionManagerSlot: SessionManager? = null

    /**
     * Lifecycle tracking of the whole app; the core module registers it on the first activity.
     */
    fun getDeferredStartup(): ActivityLifecycleTracker {
        if (deferredStartup == null) {
            val application: Application = (FileUtils.applicationContext() as Application)
            deferredStartup = ActivityLifecycleTracker(getSessionRepository(), fragmentUtils(), fragmentStateSaver())
        }
        return deferredStartup!!
    }

    fun getSensorHolder(): ActivityLifecycleTracker = getDeferredStartup()

    fun getRepositoryHolder(): SessionManager2 = repositoryHolder

    /** The recording handler the verified session's start drove; the cancel path stops it. */
    fun getRecordingManager(): ResultListener = getResultListener()

    /** The cancel path: built on first use with its collaborators. */
    private val sessionCanceller: CancelGateway by lazy {
        val application = FileUtils.applicationContext() as Application
        CancelGateway(
            application, getSessionRepository(), CancelMappingStore(getKeyValueCache()),
            SessionCanceller(application, getKeyValueCache()), RecordingServiceHolder.getInstance(), getKeyValueCache(),
            CachedConfigProvider(this), VerificationResultSupplier(this), SessionCancelTracker(TelemetryEvent(0)),
            getLifecycleManager()
        )
    }

    internal fun getSessionCanceller(): CancelGateway = sessionCanceller

    /** A pending opt-out choice: 1 opt out, 0 opt in, -1 none. */
    val sessionConfigState = SessionConfigState()

    /** The timeline's events, cleared before each new verification. */
    val timelineEvents = TimelineEvents()

    /** The window-root finder of the gesture handler. */
    fun getViewTracker(): ViewFinder = gestureTrail.value.viewFinder

    /** The session store, built if missing, before a touch is resolved. */
    fun prepareSession(): SessionStore2 = getSessionStore()

    private val sessionTimelineWriter by lazy { TimelineWriter(this) }

    /** Writes the session's timeline to its folder (the checkpoint). */
    fun getTimelineWriter(): TimelineWriter = sessionTimelineWriter

    fun getSessionManager(): SessionManager {
        if (sessionManagerSlot == null) {
            val application: Application = (FileUtils.applicationContext() as Application)
            sessionManagerSlot = SessionManager(
                getSessionRepository(), application, getConfigHolder(), getDeferredStartup(), fragmentUtils(),
                fragmentStateSaver(), SessionHelper(0), SessionContextInitializer(), getLifecycleManager()
            )
        }
        return sessionManagerSlot!!
    }

    val sessionHelper = SessionHelper(0)

    /** The session video's state; an encoding failure marks it invalid. */
    val videoState = VideoState()

    /** The screen-capture environment the video controller takes its capture surface from. */
    val screenshotStore = app.screen.ScreenEnvironment()

    @Volatile
    var recordingConfig = RecordingConfig(false, false, false, false, 0, 0, 0, 127)

    /** The session-epoch anchor holder, created once by the first recording start. */
    @Volatile
    var activityMonitorHolder: uxcam.helper.UxcamHelper? = null

    val recordingSettings = RecordingSettings()

    /** The data-file settings: the recording config (StartRecordingSession). */
    val storageSettings: RecordingConfig
        get() = recordingConfig

    fun sessionTimeline(): SessionClock = eventBus

    /** The ANR watchdog's timing (StartRecordingSession reads width/height). */
    val videoDimensions = AnrTiming()

    /** Flushes at the recording config's data write frequency, in seconds. */
    val flushSchedulerLazy = lazy { FlushScheduler(recordingConfig.dataWriteFrequency) }

    @Volatile
    var sessionPayload = SessionPayload(null, 0, false, false, 0, 31)

    @Volatile
    var filterConfig = FilterConfig()

    val captureConfig = CaptureConfig().apply {
        index = -1
        enabled = true
    }

    @Volatile
    var sessionFlags = SessionFlags()

    @Volatile
    var lastScreenName: String? = null

    @Volatile
    var lastScreen: String? = null

    @Volatile
    var sessionId = ""

    @Volatile
    var userId = ""

    @Volatile
    var screenPath = "{}"

    @Volatile
    var frameRate = 4
    /**
     * A skip-list set orders elements by their natural ordering, so inserted elements must be
     * mutually Comparable or insertion throws ClassCastException.
     */
    val recentSessions = ConcurrentSkipListSet<Any>()

    /**
     * Built on first access. The default lazy mode synchronizes initialization, so only one
     * dispatcher is created.
     */
    private val eventDispatcher: EventDispatcher by lazy(EventDispatcherInitializer(this))

    private val dataModelChain = HandlerChain(com.uxcam.datamodel.c_2())

    /**
     * SupervisorJob keeps one failed child from cancelling the scope and its other children.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val fileStore: SessionFileStore by lazy(FileStoreInitializer)
    /** The session file store, as the upload callers read it (`.value`). */
    val sessionFileStore: Lazy<SessionFileStore> get() = lazyOf(fileStore)

    private val sessionLock = ReentrantLock()

    /**
     * Exposed as Lazy so callers can check isInitialized() without forcing creation.
     */
    val lazyScreenshots = lazy(ScreenshotInitializer(this))
    val lazyActivityMonitor = lazy(ActivityMonitorInitializer(this))

    private var viewFilter: ViewFilter? = null
    var rageTapTracker: RageTapTracker? = null
    var gestureConfig: GestureConfig? = null
    var timelineHelper: SessionHelper? = null
    private var eventStore: LifecycleEventStore? = null
    private var uploadChain: HandlerChain? = null
    private var sessionRepositorySlot: SessionManager2? = null
    private var deviceMetrics: DeviceMetrics? = null
    var extraTextHolder: com.google.common.base.o_2? = null
    var dataSyncHandler: DataSyncHandler? = null
    /** The internal API facade; ScreenTaggingCoordinator installs the default one when unset. */
    var internalApi: Any? = null
    /** Screen names whose tags are not recorded. */
    val ignoredScreenNames: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    private var sessionController: SessionManager3? = null
    private var keyValueCache: KeyValueCache? = null
    var eventCoordinator: SessionCoordinator? = null
    /** The stopper's coordinator: the one the upload chain shares. */
    var gestureRecognizerHolder: SessionCoordinator?
        get() = eventCoordinator
        set(value) { eventCoordinator = value }
    private var lifecycleManager: SessionLifecycleManager? = null
    var lifecycleHolder: LifecycleHolder? = null
    private var configHolder: ConfigHolder? = null

    @Volatile
    private var sessionStateManager: SessionStateManager? = null
    private var resultListener: ResultListener? = null
    var contextHelper: SessionHelper? = null
    var frameRecorder: KeyCache? = null
    var timelineDataViewTimeGenerator: SessionHelper? = null
    private var timelineViewModel: TimelineViewModel? = null
    private var screenTaggingCoordinatorSlot: ScreenTaggingCoordinator? = null

    @Volatile
    private var sessionStoreSlot: SessionStore2? = null
    private var sessionCoordinator: SessionCoordinator? = null
    private var dataModel: com.uxcam.datamodel.c_2? = null
    private var timelineManager: TimelineManager? = null
    var timelineDataView: TimelineDataView? = null
    var auxiliaryChain: HandlerChain? = null

    @Volatile
    var timelineClock: SessionHelper? = null
    private var sessionFileManager: SessionFileManager? = null
    private var fileUploadChain: HandlerChain? = null
    var sessionFileProcessor: SessionFileProcessor? = null

    @Volatile
    private var recordingPipelineManager: RecordingPipelineManager? = null
    private var appStateTracker: AppStateTracker? = null
    var timeoutHolder: TimeoutHolder? = null
    var fileHandler: FileHandler? = null
    var uploadTracker: UploadTracker? = null
    private var clockHolder: SessionHelper? = null
    private var screenshotProcessor: ScreenshotProcessor? = null
    var screenCapture: com.uxcam.screenshot.capture.i0_2? = null
    var textHolder: com.google.common.base.o_2? = null
    private var eventProcessor: EventProcessor? = null
    var noOpHolder: NoOpHolder? = null
    var mediaTracker: MediaTracker? = null
    private var touchEventProcessor: TouchEventProcessor? = null
    private var serializer: Serializer? = null

    fun getSessionCoordinator(): SessionCoordinator {
        val coordinator = sessionCoordinator
        if (coordinator == null) {
            // Checked once without the lock, then again under the container monitor, so concurrent
            // first callers share one coordinator. Nested getters that also lock this re-enter the
            // same monitor, which Java allows.
            return synchronized(this) {
                sessionCoordinator ?: SessionCoordinator(
                    getScreenTaggingCoordinator(),
                    getSessionStore(),
                    CoordinatorStartCallback(this),
                    CoordinatorStopCallback(this)
                ).also { sessionCoordinator = it }
            }
        }
        return coordinator
    }

    fun getSessionStore(): SessionStore2 {
        val store = sessionStoreSlot
        if (store == null) {
            return synchronized(this) {
                // sessionStoreSlot is volatile, so the unlocked first read sees a fully published
                // store.
                sessionStoreSlot ?: SessionStore2().also { sessionStoreSlot = it }
            }
        }
        return store
    }

    fun getTouchEventProcessor(): TouchEventProcessor {
        if (touchEventProcessor == null) {
            if (rageTapTracker == null) {
                // Falls back to the default rage-click settings only when none were configured. A
                // later createRageClickDetector call still replaces the tracker.
                createRageClickDetector(RageClickConfig.DEFAULT)
            }
            val dataModel = getDataModel()
            val processor = getEventProcessor()
            val capture = screenCapture
            val clock = ClockProvider(0)
            val tracker = rageTapTracker!!
            val dispatcher = eventDispatcher
            if (gestureConfig == null) {
                gestureConfig = GestureConfig(HandlerChain.defaultTag, screenActionModule.getActionTracker())
            }
            val config = gestureConfig!!
            val screenCapturer = screenCapture
            touchEventProcessor = TouchEventProcessor(
                dataModel, processor, capture, screenCapturer, clock, tracker, dispatcher, config
            )
        }
        return touchEventProcessor!!
    }

    fun getTimelineViewModel(): TimelineViewModel {
        if (timelineViewModel == null) {
            val store = getSessionStore()
            val dataModel = getDataModel()
            if (timelineHelper == null) {
                // Prepares the dependencies the timeline helper relies on
                getDataModel()
                if (timeoutHolder == null) {
                    timeoutHolder = TimeoutHolder()
                }
                getEventProcessor()
                if (timelineDataViewTimeGenerator == null) {
                    timelineDataViewTimeGenerator = SessionHelper(0)
                }
                timelineHelper = SessionHelper(0)
            }
            val helper = timelineHelper!!
            // This check is repeated outside the block above because timelineHelper may already be
            // set while the time generator is not.
            if (timelineDataViewTimeGenerator == null) {
                timelineDataViewTimeGenerator = SessionHelper(0)
            }
            val timeGenerator = timelineDataViewTimeGenerator!!
            // Double-checked on the container monitor. timelineClock is volatile, so a published
            // clock is visible to other threads.
            val clock = timelineClock ?: synchronized(this) {
                timelineClock ?: SessionHelper(0).also { timelineClock = it }
            }
            val manager = getTimelineManager()
            val dataView = TimelineDataView(getDataModel(), getEventProcessor())
            timelineViewModel = TimelineViewModel(store, dataModel, helper, timeGenerator, clock, manager, dataView)
        }
        return timelineViewModel!!
    }

    fun getUploadChain(): HandlerChain {
        if (uploadChain == null) {
            val repository = getSessionRepository()
            (FileUtils.applicationContext() as Application)
            if (eventCoordinator == null) {
                val listener = getResultListener()
                val coordinatorRepository = getSessionRepository()
                val cache = getKeyValueCache()
                eventCoordinator = SessionCoordinator(listener, coordinatorRepository, cache)
            }
            val coordinator = eventCoordinator!!
            val config = getConfigHolder()
            if (noOpHolder == null) {
                // The touch event processor is built before noOpHolder is first set.
                // getResultListener keeps the same order.
                getTouchEventProcessor()
                noOpHolder = NoOpHolder()
            }
            val holder = noOpHolder!!
            val dataModel = getDataModel()
            uploadChain = HandlerChain(repository, coordinator, config, holder, dataModel)
        }
        return uploadChain!!
    }

    /** The session controller: the verifying starter the session manager holds. */
    internal fun getSessionController(): SessionManager3 {
        if (sessionController == null) {
            val repository = getSessionRepository()
            val application = (FileUtils.applicationContext() as Application)
            val config = getConfigHolder()
            val stateManager = getSessionStateManager()
            val filter = getViewFilter()
            val processor = getEventProcessor()
            // getClockHolder assigns the field before returning, so this assertion holds here.
            val clock = getClockHolder()!!
            // A handler assigned from outside is reused as is. Otherwise one is built from the
            // shared state manager, listener and lifecycle manager.
            if (dataSyncHandler == null) {
                val context: Application = (FileUtils.applicationContext() as Application)
                val syncStateManager = getSessionStateManager()
                val listener = getResultListener()
                val manager = getLifecycleManager()
                dataSyncHandler = DataSyncHandler(context, syncStateManager, listener, manager)
            }
            val syncHandler = dataSyncHandler!!
            val manager = getLifecycleManager()
            sessionController = getSessionManager().sessionController
        }
        return sessionController!!
    }

    /** The sync manager: the upload service holder whose pending work a sync flushes. */
    fun syncManager(): RecordingServiceHolder = RecordingServiceHolder.getInstance()

    fun getConfigHolder(): ConfigHolder {
        if (configHolder == null) {
            configHolder = ConfigHolder()
        }
        return configHolder!!
    }

    fun getDeviceMetrics(): DeviceMetrics {
        if (deviceMetrics == null) {
            deviceMetrics = DeviceMetrics()
        }
        return deviceMetrics!!
    }

    fun getViewFilter(): ViewFilter {
        if (viewFilter == null) {
            viewFilter = ViewFilter(1)
        }
        return viewFilter!!
    }

    /**
     * Create rage click detector with given args
     */
    fun createRageClickDetector(pe: RageClickConfig) {
        // Converts milliseconds to seconds: 500 ms becomes 0.5.
        val time = pe.minTimeIntervalMs / 1000.0f
        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            // A logging failure is printed and swallowed, so the tracker is still created.
            try {
                Verbose.logInternal(
                    "createRageClickDetector: minTapCount=${pe.minTapCount}, time=$time, distance=${pe.minDistancePx}",
                    Verbose.LogLevel.DEBUG,
                    tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val tracker = RageTapTracker(pe.minTapCount, time, pe.minDistancePx)
        rageTapTracker = tracker
        // A processor built earlier also receives the new tracker, so reconfiguration applies
        // without rebuilding the processor.
        touchEventProcessor?.rageTapTracker = tracker
        if (gestureTrail.isInitialized()) gestureTrail.value.touchBuffer = tracker
    }

    fun getSessionStateManager(): SessionStateManager {
        val manager = sessionStateManager
        if (manager == null) {
            return synchronized(this) {
                sessionStateManager ?: SessionStateManager(
                    getSessionRepository(), getViewFilter(), getEventProcessor()
                ).also { sessionStateManager = it }
            }
        }
        return manager
    }

    fun getFileUploadChain(): HandlerChain {
        val chain = fileUploadChain
        if (chain == null) {
            val fileManager = getSessionFileManager()
            val helper = SessionHelper(0)
            val holder = NoOpHolder()
            val handler = FileHandler(fileManager)
            return HandlerChain(
                helper,
                holder,
                HandlerChain(UploadQueue(), FileHandler(handler), NoOpHolder()),
                handler,
                SessionHelper(0)
            ).also { fileUploadChain = it }
        }
        return chain
    }

    /** The session file logger: the session file manager (FragmentStateSaver). */
    val fileLogger: SessionFileManager
        get() = getSessionFileManager()

    fun getSessionFileManager(): SessionFileManager {
        val holder = NoOpHolder()
        val queue = UploadQueue()
        val chain = HandlerChain(queue, 18, holder)
        var manager = sessionFileManager
        if (manager == null) {
            var processor = sessionFileProcessor
            if (processor == null) {
                // A processor assigned from outside is reused. Otherwise one is built and stored
                // for later calls.
                processor = SessionFileProcessor(fileStore, Serializer(23))
                sessionFileProcessor = processor
            }
            manager = SessionFileManager(chain, processor, fileStore)
            sessionFileManager = manager
        }
        return manager
    }

    fun getClockHolder(): SessionHelper? {
        if (clockHolder == null) {
            clockHolder = SessionHelper(0)
        }
        return clockHolder
    }

    fun getRecordingPipelineManager(): RecordingPipelineManager {
        val manager = recordingPipelineManager
        if (manager == null) {
            val store = getSessionStore()
            // Uses sessionLock, not the container monitor. The store is fetched before taking it,
            // so getSessionStore's monitor is not acquired while sessionLock is held.
            return sessionLock.withLock {
                recordingPipelineManager ?: RecordingPipelineManager(
                    getEventProcessor(), getSessionRepository(), getLifecycleManager(), store
                ).also { recordingPipelineManager = it }
            }
        }
        return manager
    }

    fun initContext() {
        if (contextHelper == null) {
            // Fails fast when the application context is not available yet
            val context: Application = (FileUtils.applicationContext() as Application)
            contextHelper = SessionHelper(0)
        }
    }

    fun getSerializer(): Serializer {
        if (serializer == null) {
            serializer = Serializer(25)
        }
        return serializer!!
    }

    fun getDataModel(): com.uxcam.datamodel.c_2 {
        if (dataModel == null) {
            dataModel = com.uxcam.datamodel.c_2()
        }
        return dataModel!!
    }

    fun getScreenshotProcessor(): ScreenshotProcessor {
        val processor = screenshotProcessor
        if (processor != null) {
            return processor
        }
        var handler = fileHandler
        // Reuses a fileHandler set elsewhere, so this processor and any other user of the field
        // share one handler.
        if (handler == null) {
            handler = FileHandler(screenCapture)
            fileHandler = handler
        }
        return ScreenshotProcessor(handler, screenCapture).also { screenshotProcessor = it }
    }

    fun getEventProcessor(): EventProcessor {
        val processor = eventProcessor
        if (processor != null) {
            return processor
        }
        if (textHolder == null) {
            // The config holder is created before the text holder on first use. A textHolder
            // assigned from outside is used unchanged.
            getConfigHolder()
            val holder = com.google.common.base.o_2(5)
            holder.b = ""
            textHolder = holder
        }
        val holder = textHolder!!
        val inputHandler = InputHandler(InputState())
        val helper = SessionHelper(0)
        return EventProcessor(sessionHelper, holder, inputHandler, helper).also { eventProcessor = it }
    }

    fun getScreenTaggingCoordinator(): ScreenTaggingCoordinator {
        if (screenTaggingCoordinatorSlot == null) {
            // The cast of state.value to MediaWrapper throws ClassCastException if the state holds
            // anything else. When reached from getSessionCoordinator, the container monitor is
            // already held, so sessionLock is then taken inside it.
            screenTaggingCoordinatorSlot = ScreenTaggingCoordinator(
                getTouchEventProcessor(),
                getSessionRepository(),
                TelemetryEvent(0),
                getRecordingPipelineManager().state.value as app.util.MediaWrapper?,
                TaggingCallback(this),
                TimelineCallback(getTimelineManager())
            )
        }
        return screenTaggingCoordinatorSlot!!
    }

    fun getResultListener(): ResultListener {
        if (resultListener == null) {
            val clock = getClockHolder()
            val viewModel = getTimelineViewModel()
            val helper = ScreenshotHelper(clock, dataModelChain, viewModel)
            val dataModel = getDataModel()
            val config = getConfigHolder()
            val processor = getEventProcessor()
            if (noOpHolder == null) {
                getTouchEventProcessor()
                noOpHolder = NoOpHolder()
            }
            resultListener = ResultListener(helper, dataModel, config, processor, eventDispatcher)
        }
        return resultListener!!
    }

    fun getAppStateTracker(): AppStateTracker {
        if (appStateTracker == null) {
            val application = (FileUtils.applicationContext() as Application)
            // A separate KeyValueCache feeds the preference reader and the device info provider,
            // distinct from the one returned by getKeyValueCache.
            val cache = KeyValueCache(application)
            appStateTracker = AppStateTracker(
                application!!,
                getSessionRepository(),
                PreferenceReader(cache),
                DeviceInfoProvider(application, cache, 4),
                NetworkMonitor.getInstance(),
                getKeyValueCache(),
                LifecycleStartCallback(this),
                LifecycleStopCallback(this),
                ElapsedTimer(ClockProvider(0)),
                getLifecycleManager()
            )
        }
        return appStateTracker!!
    }

    fun getKeyValueCache(): KeyValueCache {
        if (keyValueCache == null) {
            val application: Application = (FileUtils.applicationContext() as Application)
            keyValueCache = KeyValueCache(application)
        }
        return keyValueCache!!
    }

    fun getEventStore(): LifecycleEventStore {
        if (eventStore == null) {
            eventStore = LifecycleEventStore()
        }
        return eventStore!!
    }

    fun getLifecycleManager(): SessionLifecycleManager {
        if (lifecycleManager == null) {
            val manager = SessionLifecycleManager(getEventStore())
            lifecycleManager = manager
            // Also published through the static instance, so code without container access reaches
            // the same manager.
            SessionLifecycleManager.instance = manager
        }
        // Once lifecycleHolder is set, later calls return the manager without creating another
        // holder or starting another observation.
        if (lifecycleHolder == null) {
            val manager = lifecycleManager
            if (manager != null) {
                // Starts observing only once per container
                synchronized(this) {
                    if (lifecycleHolder == null) {
                        val holder = LifecycleHolder(manager, coroutineScope)
                        holder.job = coroutineScope.launch { holder.observe() }
                        lifecycleHolder = holder
                    }
                }
            }
        }
        return lifecycleManager!!
    }

    fun getSessionRepository(): SessionManager2 {
        if (sessionRepositorySlot == null) {
            sessionRepositorySlot = SessionManager2()
        }
        return sessionRepositorySlot!!
    }

    fun getTimelineManager(): TimelineManager {
        val manager = timelineManager
        if (manager == null) {
            return synchronized(this) {
                timelineManager ?: TimelineManager(
                    getSessionStore(),
                    getDataModel(),
                    getEventProcessor(),
                    TimelineEventCallback(eventDispatcher)
                ).also { timelineManager = it }
            }
        }
        return manager
    }

    /** The user's identity and custom user properties, written to each session's data file. */
    val userSession = app.session3.UserSession()

    /** Empties the session store for the next session, once the stopped one's data file is written. */
    internal fun getSessionResetter(): SessionResetter =
        SessionResetter(getSessionStore(), getDataModel(), fragmentStateSaver(), GestureRefClearer(gestureTrail.value))
}

/** The names the callers reach the service container by. */
typealias App = ServiceContainer
typealias AppContainer = ServiceContainer
typealias InstanceHolder = ServiceContainer
