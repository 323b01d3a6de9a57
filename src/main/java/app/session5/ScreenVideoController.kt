/*
 * Drives one screen recording from start to stop. startRecording lets only one session run at a
 * time, and initializeRecording builds a VideoConfig from either the session's encoder spec or the
 * app recording settings. It then saves recovery state, picks a surface or bitmap frame source,
 * creates the encoder for the selected backend and launches a FrameFeeder loop that pushes frames
 * into it. Encoder errors go to handleEncoderFailure, which swaps a MediaCodec backend for JCODEC,
 * or else tears everything down and reports onError. isRecording is the flag that start and stop
 * flip by compare-and-set, and initializeRecording must set videoConfig, frameSource and backend
 * before the failure path can rebuild anything.
 */
package app.session5

import android.graphics.Rect
import app.camera.CameraSizeQuery
import app.capture.BitmapFrameSource
import util.FileUtils
import app.config.EncoderSelection
import app.screen.ScreenEnvironment
import app.ui.ResultListener
import app.util.MediaWrapper
import com.uxcam.screenaction.log.Verbose
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Records the screen into a video file and falls back to another encoder when one fails. */
class ScreenVideoController
{
    // Set by startRecording. Its target is cast to ResultListener to report errors from the start,
    // failure and stop paths.
    var callback: MediaWrapper? = null
    var sessionContext: SessionContext? = null
    var sessionId: String? = null
    // Flipped false to true by startRecording and back by safeStopRecording or the all-failed
    // path, so each start or stop takes effect once per session.
    val isRecording = AtomicBoolean(false)
    var isEncoding = false
    // Taken from the lifecycle manager's snapshot, or 0 when there is none. The feeder uses it as
    // its time base, and safeStopRecording subtracts it from the stop time.
    var sessionStartNs = 0L

    val encoderFactory = SessionHelper(0)

    // Shared encoder selection, created once
    val selection: EncoderSelection = RecordingPaths.selection ?: synchronized(RecordingPaths::class.java) {
        // Second check inside the lock, so two controllers built at once still share a single
        // selection stored in RecordingPaths.
        RecordingPaths.selection ?: run {
            val base = EncoderSelection(16)
            val initialBackend = base.selectEncoderWithFallback()
            EncoderSelection(base, 14, initialBackend).also { RecordingPaths.selection = it }
        }
    }
    val selector = selection.selector as EncoderSelection
    val isPaused = AtomicBoolean(false)

    // Used as the SessionController callback when no session callback has been stored.
    val wrapper = MediaWrapper(21)
    // One instance is shared by every encoder, the surface sink and the capture manager, so
    // counters survive a backend fallback.
    val telemetry = TelemetryCounters()

    var videoConfig: VideoConfig? = null
    // Assigned in initializeRecording. handleEncoderFailure reads it, so that method can only run
    // after initialization has set it.
    lateinit var backend: VideoDecoderType
    var frameSource: StateHolder2? = null
    var encoder: VideoEncoder? = null
    var frameFeeder: FrameFeeder? = null
    var listener: Lazy<Any>? = null

    fun handleEncoderFailure(e: Exception)
    {
        val failedBackend = backend  // Store before any changes
        val msg = e.message
        val failures = telemetry.failures
        failures.incrementAndGet()
        // The failure count is incremented before logging, so the first failure reports
        // total_failures as 1.
        RecordingUtils.logError(
            "[ #event# ]".replace("#event#", "Encoding Failure"),
            hashMapOf(
                "site_of_error" to "EncodingTelemetry::recordEncodingFailure()",
                "failed_backend" to failedBackend.name,
                "reason" to msg,
                "total_failures" to failures.get().toString()
            )
        )

        // Only the MediaCodec backends have a fallback
        val fallback = when (backend)
        {
            VideoDecoderType.MEDIACODEC_SURFACE, VideoDecoderType.MEDIACODEC_GL -> VideoDecoderType.JCODEC
            else -> null
        }

        // Starts as the original error and is replaced if building the fallback throws. The final
        // onError and telemetry carry whichever came last.
        var lastError: Exception = e
        if (fallback != null) {
            val previousBackend = backend
            telemetry.fallbackBackend = fallback
            val fallbacks = telemetry.fallbacks
            fallbacks.incrementAndGet()
            RecordingUtils.logWarning(
                "[ #event# ]".replace("#event#", "Fallback Encoder Activated"),
                hashMapOf(
                    "site_of_error" to "EncodingTelemetry::recordFallbackActivated()",
                    "from_backend" to previousBackend.name,
                    "to_backend" to fallback.name,
                    "total_fallbacks" to fallbacks.get().toString()
                )
            )
            RecordingUtils.logWarning(
                "[ #event# ]".replace("#event#", "Encoder Failed - Attempting Fallback"),
                hashMapOf(
                    "site_of_error" to "ScreenVideoController::handleEncoderFailure()",
                    "failed_backend" to backend.name,
                    "fallback_backend" to fallback.name,
                    "error" to e.message
                )
            )

            try{

                // The failed encoder is stopped and released before a new one is built against the
                // same frameSource and videoConfig.
                releaseEncoder()

                // Clear any interrupted status before creating fallback encoder
                if (Thread.interrupted()) {
                    // Thread.interrupted() both tests and clears the flag, so the fallback
                    // encoder's start is not cut short by a leftover interrupt.
                    RecordingUtils.logWarning(
                        "[ #event# ]".replace("#event#", "Cleared Thread Interrupt Before Fallback"),
                        hashMapOf(
                            "site_of_error" to "ScreenVideoController::handleEncoderFailure()",
                            "previous_backend" to backend.name,
                            "fallback_backend" to fallback.name
                        )
                    )
                }

                // Switched before construction, so a second failure from the JCODEC encoder finds
                // no fallback and goes straight to teardown.
                backend = fallback

                encoder = when (fallback)
                {
                    VideoDecoderType.MEDIACODEC_SURFACE -> MediaCodecSurfaceEncoder(videoConfig!!, frameSource!!, telemetry)
                    VideoDecoderType.MEDIACODEC_GL -> MediaCodecGlEncoder(videoConfig!!, frameSource!!, telemetry)
                    VideoDecoderType.JCODEC -> VideoEncoder(videoConfig!!, frameSource!!, telemetry)
                    else -> throw IllegalArgumentException("Unknown encoder backend: $fallback")
                }
                encoder?.setListener(EncoderListenerImpl(this))
                encoder?.start()
                isEncoding = true
                // The old feeder holds the released encoder and must be stopped before it is
                // replaced. Its stop errors are ignored so the fallback can still proceed.
                frameFeeder?.run {
                    try {
                        stop()
                    } catch(ignore: Exception){}
                }
                // The same sessionStartNs is reused, so frame timing continues from the original
                // session start rather than from the fallback moment.
                val feeder = FrameFeeder(frameSource!!, encoder!!, videoConfig!!.frameRate, sessionStartNs)
                frameFeeder = feeder
                if (feeder.frameRate <= 0) {
                    throw IllegalArgumentException("Frame rate must be positive")
                }
                // The loop is launched only when running goes from false to true, so a feeder that
                // is already running is not started twice.
                if (feeder.running.compareAndSet(false, true)) {
                    feeder.job = feeder.scope.launch { feeder.runLoop() }
                }
                // On a successful fallback, return skips the teardown below and recording goes on
                // without any error reaching the callback.
                return
            }
            catch(e2:Exception)
            {
                lastError = e2
                Verbose.debugE({ "Fallback encoder failed: ${e2.message}" }, Verbose.LogTag.SCREEN_RECORDING)
            }
        }
        // Nothing is left running once every encoder has failed.
        frameFeeder?.run {
            try {
                stop()
            } catch(ignore: Exception){}
        }
        frameFeeder = null
        releaseEncoder()
        isEncoding = false
        val event = TelemetryEvent(0)
        event.addField("site_of_error", "ScreenVideoController::handleEncoderFailure()")
        event.addField("reason", "All encoders failed")
        event.addField("last_error", lastError.message)
        event.send(2)
        // Cleared here, so a later safeStopRecording finds nothing to stop and does no work.
        isRecording.set(false)
        // The session is recorded as complete but unsuccessful, with 0 passed as its first
        // argument.
        telemetry.recordSessionComplete(0L, false)
        callback?.let { (it.target as ResultListener).onError(lastError) }
    }

    /** Stops and releases the encoder, each in its own try, and drops it. */
    private fun releaseEncoder() {
        // Stop and release each have their own try, so a failing stop still lets release run. The
        // field is nulled even if both throw.
        encoder?.let { enc->
            try {
                enc.stopEncoding()
            } catch (ignore: Exception) {
                Verbose.debugW({ "Failed to stop encoder" }, Verbose.LogTag.SCREEN_RECORDING)
            }
            try{
                enc.release()
            } catch (ignore: Exception) {
                Verbose.debugW({ "Failed to release encoder" }, Verbose.LogTag.SCREEN_RECORDING)
            }
            encoder = null
        }
    }

    fun startRecording(sessionContext: SessionContext, callback: MediaWrapper)
    {
        val listener = callback.target as ResultListener
        // An empty localSessionId is rejected before isRecording is touched, so the controller
        // stays idle and can be started again.
        if (sessionContext.localSessionId.isEmpty()) {
            val e = IllegalArgumentException("SessionContext with valid localSessionId is required")
            Verbose.debugE({ "Cannot start recording: ${e.message}" }, Verbose.LogTag.SCREEN_RECORDING)
            listener.onError(e)
            return
        }

        // A second start while a session runs is ignored silently, and no error is reported for
        // it.
        if (isRecording.compareAndSet(false, true))
        {
            // The fields are stored before initializeRecording because it reads sessionContext and
            // callback from them.
            this.sessionContext = sessionContext
            this.sessionId = sessionContext.localSessionId
            this.callback = callback

            Verbose.debugD({ "Starting recording session: $sessionContext" }, Verbose.LogTag.SCREEN_RECORDING)
            try
            {
                initializeRecording()
            } catch (e: Exception) {
                Verbose.debugE({ "Failed to start recording: ${e.message}" }, Verbose.LogTag.SCREEN_RECORDING)
                // Reset here for failures thrown outside the encoder step. Encoder failures are
                // caught inside initializeRecording and handled by handleEncoderFailure instead.
                isRecording.set(false)
                listener.onError(e)
            }
        }
    }

    fun initializeRecording()
    {
        // Re-read on each start, so a recording begins with the shared selection's backend, not
        // any JCODEC fallback from an earlier session.
        backend = selection.backend as VideoDecoderType
        // The id is resolved in order: the session context, then the stored sessionId, then the
        // lifecycle manager's current state. It may still be null, which skips saving recovery
        // state.
        val sessionId = this.sessionContext?.localSessionId ?: this.sessionId
            ?: SessionLifecycleManager.instance?.let { it.stateHolder.current().sessionId() }

        val sessionContext = this.sessionContext
        val app = ServiceContainer.instance
        val cfg = sessionContext?.videoConfig   // <-- from encoder start spec

        if (sessionContext != null && cfg != null)
        {
            // Output file under the session folder
            val file = RecordingPaths.sessionFolderFor(sessionId)

            // Audio flag comes from the app config
            val hasAudio = app.components().recordingConfig.encrypt

            val builder = VideoConfig()
            builder.width = cfg.width
            builder.height = cfg.height
            builder.bitrate = cfg.bitrate
            // A fractional or zero fps such as 0.5 truncates to 0 and is raised to 1.
            builder.frameRate = cfg.fps.toInt().coerceAtLeast(1)
            builder.iFrameInterval = cfg.iFrameIntervalSec
            builder.outputFile = file
            builder.hasAudio = hasAudio
            if (builder.width <= 0 || builder.height <= 0) {
                throw IllegalArgumentException("Width and height must be positive")
            }
            videoConfig = VideoConfig(builder)

            Verbose.debugD({ "Video config: $videoConfig" }, Verbose.LogTag.SCREEN_RECORDING)

        }
        else {
            val sizeQuery = CameraSizeQuery.getInstance()
            val targetSize = app.components().recordingConfig.screenVideoWidth
            // The query's selected index is reset before measuring against the configured width
            // with an empty Rect. Its cached flag is cleared after the measurement.
            sizeQuery.selectedIndex = -1
            sizeQuery.measure(targetSize, Rect())
            sizeQuery.isCached = false

            // First try the measured size
            var width = CameraSizeQuery.getInstance().width
            var height = CameraSizeQuery.getInstance().height

            // If invalid, use target dimensions
            if (width <= 0 || height <= 0) {
                val targetWidth = Math.max(1, app.components().recordingConfig.screenVideoWidth)
                // With no valid measured size, height is 16:9 of the width, so 360 gives
                // round(640.0) = 640.
                val targetHeight = Math.max(1, Math.round(targetWidth * 16.0f / 9.0f))
                width = FileUtils.roundUp(targetWidth)
                height = FileUtils.roundUp(targetHeight)
            }
            // Then round both dimensions
            width = FileUtils.roundUp(width)
            height = FileUtils.roundUp(height)
            // Convert FPS limit from milliseconds to frames per second
            // fpsLimit = 100 → 1000/100 = 10 FPS
            // fpsLimit = 33 → 1000/33 = 30 FPS
            // fpsLimit = 0 or negative → use default 1 FPS
            val fps = if (app.components().recordingConfig.screenVideoFrameTime > 0)
            {
                // Math.round of the float division returns an Int, and max keeps very long frame
                // times, such as 5000 ms giving round(0.2) = 0, at 1 fps.
                Math.max(1, Math.round(1000.0f / app.components().recordingConfig.screenVideoFrameTime))
            } else {
                1 // Default to 1 FPS if fpsLimit is not set
            }
            val file = RecordingPaths.sessionFolderFor(sessionId)

            val pixels = (width * height).toDouble()
            val baseline = 480 * 320
            // Bitrate scales with the square root of the pixel-count ratio: 480x320 gives factor 1
            // and 150000, while 960x640 has 4x the pixels and gives 300000.
            val scaleFactor = Math.sqrt(pixels / baseline)
            val referenceBitrate = 150_000

            val builder = VideoConfig()
            builder.width = width
            builder.height = height
            builder.bitrate = (referenceBitrate * scaleFactor).toInt()
            builder.frameRate = fps
            // Worked values: fps 30 gives 100/30 = 3, fps 10 gives 10, and fps 5 gives 20, which
            // is capped to 10.
            builder.iFrameInterval = 10.coerceAtMost(
                Math.max(1, 100 / fps)  // at most 10, lower for high FPS
            )
            builder.outputFile = file
            builder.hasAudio = app.components().recordingConfig.encrypt

            if (builder.width <= 0 || builder.height <= 0) {
                throw IllegalArgumentException("Width and height must be positive")
            }
            if (builder.outputFile == null) {
                throw IllegalArgumentException("Output file must be specified")
            }
            videoConfig = VideoConfig(builder)

            Verbose.debugD({ "Video config created from app settings" }, Verbose.LogTag.SCREEN_RECORDING)


        }

        val config = videoConfig
        if (sessionId != null && config != null) {
            val context = FileUtils.appContext()
            if (context != null) {
                // Prefer the crash-safe file when that feature is enabled
                var dataFile: File? = config.outputFile
                // The crash-safe file is only requested when the crash_safe_video flag is on.
                // Otherwise crashSafeFile stays null and the plain file is used.
                val crashSafeFile = if (FeatureFlags.isEnabled("crash_safe_video")) RecordingUtils.toH264File(dataFile) else null
                // Type 1 marks the crash-safe file and 2 the plain output file. A null from
                // toH264File keeps the plain file.
                val methodType = if (crashSafeFile != null) {
                    dataFile = crashSafeFile
                    1
                } else {
                    2
                }

                // Recovery state is written before any encoder starts. The recorded path is
                // whichever file was chosen above, and the boolean is passed as false.
                RecordingUtils.saveRecoveryState(
                    context,
                    sessionId,
                    dataFile,     // full path for readability
                    false,
                    methodType
                )
            }
        }




        // Any exception while looking up the capture surface is logged and falls through to the
        // bitmap source, so frameSource is never null after this block.
        frameSource = run {
            try {
                val appC = app.components()
                val repo = appC.sessionRepository
                val screenshotManager = appC.screenshotStore

                // Try to get capture surface immediately
                val surface = (screenshotManager.pipeline.environment.target as ScreenEnvironment).holder.get()?.surface

                if (surface != null ) {
                    // Mark the pipeline as ready
                    screenshotManager.markPipelineReady()

                    // return@run leaves only the run lambda, so the surface sink becomes
                    // frameSource and the bitmap fallback is skipped.
                    return@run SurfaceFrameSink(
                        repository = repo,
                        telemetry = telemetry,
                        captureSurface = surface
                    )
                } else {
                    Verbose.debugW({ "Capture surface missing" }, Verbose.LogTag.SCREEN_RECORDING)
                }
            } catch (t: Exception) {
                Verbose.debugE({ "Frame pipeline init failed" }, Verbose.LogTag.SCREEN_RECORDING)
            }
            // Fallback: bitmap frame source
            BitmapFrameSource(videoConfig!!.width, videoConfig!!.height)
        }
        // The bitmap source takes its frames from the session's frame job.
        (frameSource as? BitmapFrameSource)?.let { source ->
            val cfg = videoConfig!!
            val repo = app.components().sessionRepository
            // maxAgeMs is one frame period in whole milliseconds: 10 fps gives 100 and 30 fps
            // gives 33.
            val frames = FramePipelineConfig(maxAgeMs = 1000L / cfg.frameRate, width = cfg.width, height = cfg.height, frameRate = cfg.frameRate)
            val captureManager = ScreenCaptureManager(ScreenTransitionTracker(app.fragmentStateSaver(), repo), repo, telemetry, frames, app.getSessionStore())
            source.frameJob = SessionController(captureManager, callback ?: wrapper, frames, telemetry)
            // The screen tags reach this frame job's screen context through the recording state.
            @Suppress("UNCHECKED_CAST")
            (((app.getRecordingPipelineManager().state.value as app.util.MediaWrapper).target as ie.a_2).b as java.util.concurrent.atomic.AtomicReference<zb.he_2?>)
                .set(zb.he_2(captureManager.captureConfig, captureManager))
        }

        // The backend chosen at start is recorded in telemetry. A later fallback only updates
        // fallbackBackend.
        val startBackend = backend
        telemetry.selectedBackend = startBackend
        telemetry.startTimeMs = System.currentTimeMillis()

        RecordingUtils.logInfo(
            "[ #event# ]".replace("#event#", "Encoding Session Started"),
            hashMapOf(
                "site_of_error" to "EncodingTelemetry::recordSessionStart()",
                "backend" to startBackend.name
            )
        )

        val startedEvent = TelemetryEvent(0)
        startedEvent.message = startedEvent.message.replace("#event#", "Video Recording Started")
        startedEvent.addField("site_of_error", "ScreenVideoController::initializeRecording()")
        startedEvent.addField("backend", backend.name)
        startedEvent.addField("width", videoConfig!!.width.toString())
        startedEvent.addField("height", videoConfig!!.height.toString())
        startedEvent.addField("frame_rate", videoConfig!!.frameRate.toString())
        startedEvent.addField("bitrate", videoConfig!!.bitrate.toString())
        // videoConfig is non-null here because both branches above either assign it or throw.
        startedEvent.send(1)

        val manager = SessionLifecycleManager.instance
        val snap2 = manager?.sessionSnapshot
        val t0 = snap2?.sessionStartNs ?: 0L
        // The snapshot value is copied into the field before the feeder is built, so the feeder
        // and safeStopRecording use the same time base.
        sessionStartNs = t0
        try {

            // An unknown backend throws into the catch below. Because it is not a MediaCodec type,
            // handleEncoderFailure tears down with no fallback.
            encoder = when (backend)
            {
                VideoDecoderType.MEDIACODEC_SURFACE -> MediaCodecSurfaceEncoder(videoConfig!!, frameSource!!, telemetry)
                VideoDecoderType.MEDIACODEC_GL -> MediaCodecGlEncoder(videoConfig!!, frameSource!!, telemetry)
                VideoDecoderType.JCODEC -> VideoEncoder(videoConfig!!, frameSource!!, telemetry)
                else -> throw IllegalArgumentException("Unknown encoder backend: $backend")
            }
            encoder?.setListener(EncoderListenerImpl(this))
            encoder?.start()
            isEncoding = true  // Keep for status tracking
            val feeder = FrameFeeder(frameSource!!, encoder!!, videoConfig!!.frameRate, sessionStartNs)
            frameFeeder = feeder
            if (feeder.frameRate <= 0) {
                throw IllegalArgumentException("Frame rate must be positive")
            }
            if (feeder.running.compareAndSet(false, true)) {
                feeder.job = feeder.scope.launch { feeder.runLoop() }
            }
            Verbose.debugD({ "Encoder started: $backend" }, Verbose.LogTag.SCREEN_RECORDING)
        } catch (e: Exception) {
            // Encoder construction, start and feeder launch failures all take the fallback path,
            // not the catch in startRecording.
            handleEncoderFailure(e)
        }
    }

    fun safeStopRecording(stopTimeNs: Long = -1L)
    {
        // Only the first stop after a start does work. A stop after the all-failed path finds the
        // flag already false.
        if (isRecording.compareAndSet(true, false))
        {
            try {
                // The conversion is only used when stopTimeNs is non-negative, so the default -1
                // never reaches seekToTime.
                val u = stopTimeNs.toULong()


                frameFeeder?.let { frameFeeder ->
                    if (stopTimeNs >= 0) {
                        // Block until the feeder has reached the stop time
                        runBlocking(Dispatchers.Default) {
                            // runBlocking on Dispatchers.Default holds the calling thread until
                            // the feeder has sought to the stop time.
                            frameFeeder.seekToTime(u)
                        }
                    } else {
                        frameFeeder.stop()
                    }
                }

                encoder?.let { encoder ->
                    if (stopTimeNs >= 0) {
                        // The elapsed time is converted from nanoseconds to microseconds: a stop
                        // 4_000_000_000 ns after the session start gives 4_000_000.
                        encoder.setCaptureTime((stopTimeNs - sessionStartNs) / 1000)
                    } else {
                        encoder.stopEncoding()
                    }
                }
            } catch (e: Exception) {
                Verbose.debugE({ "Failed to stop recording: ${e.message}" }, Verbose.LogTag.SCREEN_RECORDING)
                // Errors from seeking or stopping reach the callback. isRecording remains false,
                // so the stop cannot be retried.
                callback?.let { (it.target as ResultListener).onError(e) }
            } finally {
                // isEncoding is cleared whether stopping succeeded or threw.
                isEncoding = false
            }
        }
    }
}
