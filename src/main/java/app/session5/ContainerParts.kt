package app.session5

import android.app.Application
import app.ui.ResultListener
import chain.HandlerChain
import com.uxcam.datamodel.c_2
import events.EventProcessor
import filter.ViewFilter
import kotlinx.coroutines.flow.MutableStateFlow
import timeline.TimelineViewModel

/*
 * The collaborators the service container builds and wires; each keeps what it was built with.
 */

/** Where a screenshot capture stands: its index and whether it is on. */
class CaptureConfig {
    @Volatile
    var index = 0

    @Volatile
    var enabled = false

    val isEnabled: Boolean
        get() = enabled

    /** The slot the capture job takes. */
    val slotSource: Int
        get() = index

    /** The view filters the gesture view lookup applies; null for none. */
    @Volatile
    var filters: Any? = null
}

/** Whether a session records video, and the session JSON read back from its folder at start. */
class RecordingSettings {
    @Volatile
    var videoEnabled = true

    @Volatile
    var sessionJson: org.json.JSONObject? = null
}

/** The ANR watchdog's timing in ms: [width] is the tick interval, [height] the blocked time that is reported. */
class AnrTiming {
    @Volatile
    var width = 1000

    @Volatile
    var height = 5000
}

/** Flushes the recording service's pending work every [interval] seconds while its [job] runs. */
class FlushScheduler(val interval: Int) {
    @Volatile
    var job: kotlinx.coroutines.Job? = null
}

/** The start budget: while [blocked], automatic starts only log (a manual start ignores it). */
class StartBudget {
    @Volatile
    var blocked = false

    /** The budget was used up: a start is owed once an activity is available. */
    val isExhausted: Boolean
        get() = blocked
}

/** The events the start budget reacts to. */
enum class TimeEvents { ACTIVITY_AVAILABLE }

/** The pending opt-out choice the start task writes to the preferences once. */
class SessionConfigState {
    @Volatile
    var retryCount = -1
}

/** The timeline's event array. */
class TimelineEvents {
    @Volatile
    var events = org.json.JSONArray()
}

/** Dispatches the session's events; built once per container. */
class EventDispatcher(val container: ServiceContainer)

class EventDispatcherInitializer(private val container: ServiceContainer) : () -> EventDispatcher {
    override fun invoke() = EventDispatcher(container)
}

/**
 * The session files' upload settings, shared by the file processor and the file manager: the
 * container's S3 upload config.
 */
class SessionFileStore {
    /** The S3 upload config (one entry per folder). */
    fun loadConfig(): org.json.JSONObject = ServiceContainer.getInstance().uploadConfig.payload

    /** Debug log files can be uploaded once the config holds their "sdklogs" entry. */
    fun isEnabled(): Boolean = loadConfig().has("sdklogs")

    /** Old debug-log files go through the store (uploaded) when there is an "sdklogs" target, else are deleted. */
    val isSessionFeatureEnabled: Boolean
        get() = isEnabled()
}

object FileStoreInitializer : () -> SessionFileStore {
    override fun invoke() = SessionFileStore()
}

class ScreenshotInitializer(private val container: ServiceContainer) : () -> ScreenshotProcessor {
    override fun invoke() = container.getScreenshotProcessor()
}

class ActivityMonitorInitializer(private val container: ServiceContainer) : () -> AppStateTracker {
    override fun invoke() = container.getAppStateTracker()
}

class DataSyncHandler(
    val context: Application,
    val stateManager: SessionStateManager,
    val listener: ResultListener,
    val lifecycleManager: SessionLifecycleManager
)

class SessionStateManager(val repository: SessionManager2, val filter: ViewFilter, val processor: EventProcessor)

class TimelineManager(
    val store: SessionStore2,
    val dataModel: c_2,
    val processor: EventProcessor,
    val callback: TimelineEventCallback
)

class TimelineDataView(val dataModel: c_2, val processor: EventProcessor)

class RecordingPipelineManager(
    val processor: EventProcessor,
    val repository: SessionManager2,
    val lifecycleManager: SessionLifecycleManager,
    val store: SessionStore2
) {
    /**
     * The pipeline's current stage: a holder of the recording's screen parts ([zb.he_2], in an AtomicReference),
     * which a recording sets once it has built them and the screen tagging reads.
     */
    val state = MutableStateFlow<Any?>(app.util.MediaWrapper(ie.a_2(null, 1, java.util.concurrent.atomic.AtomicReference<zb.he_2?>(), null), 1))
}

class AppStateTracker(
    val application: Application,
    val repository: SessionManager2,
    val preferences: PreferenceReader,
    val deviceInfo: DeviceInfoProvider,
    val network: NetworkMonitor,
    val cache: KeyValueCache,
    val onStart: LifecycleStartCallback,
    val onStop: LifecycleStopCallback,
    val timer: ElapsedTimer,
    val lifecycleManager: SessionLifecycleManager
)

typealias RecordingSessionStopper = AppStateTracker
typealias RecordingSessionStopperProvider = () -> RecordingSessionStopper?

/** Handles one kind of file work; wraps whatever it delegates to. */
class FileHandler(val target: Any?)

class UploadTracker

class UploadQueue

class ScreenshotProcessor(val handler: FileHandler, val capturer: Any?)

class TouchEventProcessor(
    val dataModel: c_2,
    val processor: EventProcessor,
    val capture: Any?,
    val screenCapturer: Any?,
    val clock: ClockProvider,
    @Volatile var rageTapTracker: RageTapTracker,
    val dispatcher: EventDispatcher,
    val gestureConfig: gesture.GestureConfig
)

/** The clock; `kind` picks its role. */
class ClockProvider(@JvmField val kind: Int)

class InputState

class InputHandler(val state: InputState)

/** The session time (µs, paused time excluded) screen tags are stamped with, as gestures are. */
class TaggingCallback(private val container: ServiceContainer) : () -> Long {
    override fun invoke() = container.eventBus.sessionTimeUs()
}

/** Run when the tagging coordinator starts a new session; the manager keeps no per-session state. */
class TimelineCallback(private val manager: TimelineManager) : () -> Unit {
    override fun invoke() {}
}

class TimelineEventCallback(private val dispatcher: EventDispatcher)

class ScreenshotHelper(val clock: SessionHelper?, val chain: HandlerChain, val viewModel: TimelineViewModel)

class PreferenceReader(val cache: KeyValueCache)

class DeviceInfoProvider(val application: Application, val cache: KeyValueCache, @JvmField val kind: Int)

class NetworkMonitor private constructor() {
    companion object {
        private val shared = NetworkMonitor()

        @JvmStatic
        fun getInstance() = shared
    }
}

class LifecycleStartCallback(private val container: ServiceContainer)

class LifecycleStopCallback(private val container: ServiceContainer)

/** The custom-event limits: events per session, properties per event, bytes per property name or value. */
class CoordinatorStartCallback(private val container: ServiceContainer) : () -> Any? {
    override fun invoke(): Any? = a7_2(1000, 100, 255)
}

/** The session time in microseconds, from the lifecycle's session clock. */
class CoordinatorStopCallback(private val container: ServiceContainer) : () -> Any? {
    override fun invoke(): Any? = container.getLifecycleManager().timing.elapsedMicros()
}

/** Elapsed time on the given clock. */
class ElapsedTimer(private val clock: ClockProvider)
