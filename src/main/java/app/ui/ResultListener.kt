package app.ui

import android.content.Context
import app.session5.ConfigHolder
import app.session5.EventDispatcher
import app.session5.RecordingUtils
import app.session5.ScreenshotHelper
import app.session5.SessionContext
import com.uxcam.datamodel.c_2
import events.EventProcessor
import util.FileUtils
import java.util.Timer
import java.util.concurrent.CountDownLatch

/** The container's result listener: screenshot helper, data model, config, event processor and dispatcher. */
class ResultListener(
    val helper: ScreenshotHelper,
    val dataModel: c_2,
    val config: ConfigHolder,
    val processor: EventProcessor,
    val dispatcher: EventDispatcher
) {
    /** Recording failures from ScreenVideoController and the video post-processor, logged as an exception event. */
    fun onError(error: Throwable) {
        RecordingUtils.logError(
            "[ #event# ]".replace("#event#", "Exception"),
            hashMapOf<String, Any>("reason" to error.message.toString())
        )
    }

    /** The app context. */
    val a: Context? get() = FileUtils.appContext()

    /** The session that holds the recording service ([ServiceOwner.a] null: none). */
    @Volatile
    var d: ServiceOwner? = null

    /** True from [l] until [j]: the service is being stopped. */
    @Volatile
    var stopping = false

    /** Drops this session's hold on the service; a newer owner keeps it. */
    fun c(sessionId: String) {
        if (d?.a == sessionId) d = null
    }

    /** Marks the service as stopping. */
    fun l() {
        stopping = true
    }

    /** Releases the service. */
    fun j() {
        d = null
        stopping = false
    }

    /** The session this handler starts recording for (StartRecordingSession, VideoStartCallback). */
    @JvmField
    @Volatile
    var sessionContext: SessionContext? = null

    @Volatile
    var stopRequested = false

    @Volatile
    var stopped = false

    @Volatile
    var lastResult: Any? = null

    /** Counted down once the video start has an outcome; null when video is off. */
    @Volatile
    var startLatch: CountDownLatch? = null

    @Volatile
    var sessionName: String? = null

    /** The session's one-second ticker. */
    lateinit var timer: Timer

    var sessionManager: app.session.SessionManager? = null

    /** The ANR watchdog of this run; null until [startRecorder]. */
    @Volatile
    internal var recorder: app.session5.AnrWatchdog? = null

    /**
     * Starts the ANR watchdog with the container's timing (tick interval, report threshold); a stall
     * it reports goes to the session coordinator with the main thread's stack and the blocked time.
     */
    internal fun startRecorder(timing: app.session5.AnrTiming) {
        recorder = app.session5.AnrWatchdog(timing.width, timing.height) { stack, blockedMs ->
            app.session5.App.getInstance().getSessionCoordinator().recordAnr(
                org.json.JSONObject().put("threads", stack?.first).put("topOfStack", stack?.second).put("blockedMs", blockedMs)
            )
        }.also { it.start() }
    }

    /** Cancels the ticker of an earlier run, so repeated starts do not stack tickers. */
    fun prepare() {
        if (::timer.isInitialized) timer.cancel()
    }

    /** Stops the recording this handler started: the stop is marked, the ticker ends and the video is finished. */
    fun stopRecording() {
        stopRequested = true
        prepare()
        app.session5.ControllerScope.shared.result.get()?.safeStopRecording()
    }

    /** The session's folder name. */
    fun sessionDirectoryName(): String? = sessionName

    /** A failed video start: reported like any recording failure, and the start latch is released. */
    fun handleStartError(error: Exception) {
        onError(error)
        startLatch?.countDown()
    }

    class ServiceOwner(@JvmField val a: String?)

    companion object {
        /** The realtime (ms) the session clock started at (0 before any session). */
        @JvmStatic
        fun getSessionStartRealtimeMs(): Long = app.session5.SessionLifecycleManager.instance?.timing?.realtimeStart ?: 0L
    }
}
