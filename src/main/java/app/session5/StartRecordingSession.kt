/*
 * Starts recording for one session context against a time anchor, running every step in order on
 * the calling thread. The start is refused when the anchor belongs to another session. Otherwise
 * the recording controller is set up: persistence or a preserved marker, reset flags, the session
 * epoch anchor, the session repository and tagging coordinator, directories, tick timer, video
 * callback, recorder, checkpoint manager, writer and flush job. A failure in that setup is logged
 * and ends the start; only a successful setup queues a follow-up SessionTask on the holder's
 * scheduler.
 */
package app.session5

import android.app.Activity
import android.os.Debug
import com.uxcam.screenaction.log.Verbose
import util.FileUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import messages.StartLogMessage
import app.ui.ContextLogMessage
import app.ui.ExceptionLogMessage
import recorder.RecordingTickTask
import app.ui.VideoStartCallback
import app.session.SessionManager
import uxcam.helper.UxcamHelper
import util.FileHelper
import java.io.File
import java.util.HashMap
import java.util.Timer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

internal class StartRecordingSession(
    private val serviceProvider: SessionContextInitializer,
    private val sessionContext: SessionContext,
    private val activity: Activity,
    private val anchor: RecordingAnchor
) {
    operator fun invoke() {
        // A controller is fetched from the initializer's recordingStarter on every start.
        val starter = serviceProvider.recordingStarter.invoke()
        val context = sessionContext
        val currentAnchor = anchor
        // An anchor for a different session id ends the start right after logging, and the
        // controller is not touched.
        if (currentAnchor.sessionId != context.localSessionId) {
            val tag = Verbose.LogTag.DEFAULT
            // The message is logged only when both verbose and debug are enabled; a logging
            // failure prints its stack trace and never stops the start.
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "[RECORDING_SESSION_START] Anchor sessionId mismatch: anchor=" + currentAnchor.sessionId +
                            ", context=" + context.localSessionId,
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return
        }
        val debugTag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.Companion.logInternal(
                    "[RECORDING_SESSION_START] local=" + context.localSessionId + " anchorNs=" + currentAnchor.anchorNs +
                        " anchorRealtimeMs=" + currentAnchor.anchorRealtimeMs,
                    Verbose.LogLevel.DEBUG,
                    debugTag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val controller = starter
        Verbose.debugD(StartLogMessage(context, 6, currentAnchor), Verbose.LogTag.SCREEN_RECORDING)
        // The controller takes this context before any other setup step.
        controller.sessionContext = context
        // A persisted session gets a task on the holder's single-thread scheduler, carrying the
        // session id and metadata, so that task runs after any tasks already queued there.
        if (context.persistForUpload) {
            val holder = RecordingServiceHolder.getInstance()
            holder.scheduler.execute(androidx.fragment.app.c_2(holder, 14, context.localSessionId, context.metadata))
            Verbose.debugD(ContextLogMessage(context, 0), Verbose.LogTag.SCREEN_RECORDING)
        } else {
            Verbose.debugD(ContextLogMessage(context, 1), Verbose.LogTag.SCREEN_RECORDING)
            // Its settings disable upload: the session's folder is preserved, so no upload pass takes it.
            try {
                // The marker file goes in the session folder, which is created first if needed; an
                // existing marker or any I/O failure is ignored.
                File(context.sessionFolder, ".preserved").apply { parentFile?.mkdirs() }.createNewFile()
            } catch (_: Exception) { }
        }
        try {
            // The stop flags and the last result are cleared before this run starts.
            controller.stopRequested = false
            controller.stopped = false
            controller.lastResult = null
            val app = App.getInstance()
            // A one-count latch is created only when video is enabled; otherwise startLatch is
            // null.
            controller.startLatch = if (app.recordingSettings.videoEnabled) CountDownLatch(1) else null
            val anchorRealtimeMs = currentAnchor.anchorRealtimeMs
            val anchorNs = currentAnchor.anchorNs
            try {
                var anchorHolder = app.activityMonitorHolder
                // The check is repeated under the app's lock, so two concurrent starts create at
                // most one holder.
                if (anchorHolder == null) {
                    synchronized(app) {
                        anchorHolder = app.activityMonitorHolder
                        if (anchorHolder == null) {
                            anchorHolder = UxcamHelper(26)
                            app.activityMonitorHolder = anchorHolder
                        }
                    }
                }
                // The session epoch the screen tags are checked against.
                SessionLifecycleManager.instance?.epoch?.incrementAndGet()
                // The anchor in nanoseconds is stored in the holder's secondary reference, after
                // the epoch has been increased.
                @Suppress("UNCHECKED_CAST")
                (anchorHolder!!.secondary as AtomicReference<Any?>).set(anchorNs)
            } catch (e: Exception) {
                // A failure here is reported as an "[ EXCEPTION ]" event with its site and
                // message, plus a debug log, and the start goes on.
                val hashMap = HashMap<String, Any?>()
                hashMap["site_of_error"] = "ServiceHandler::doStartUxcamServiceInternal()::sessionEpochAnchor"
                hashMap["reason"] = e.message
                @Suppress("UNCHECKED_CAST")
                RecordingUtils.logInfo("[ #event# ]".replace("#event#", "EXCEPTION"), hashMap as HashMap<String, Any>)
                Verbose.debugE(ExceptionLogMessage(6, e), Verbose.LogTag.SCREEN_RECORDING)
            }
            try {
                // Without a current RecordingClock, the relative frame time is 0.
                val relativeNs = if (RecordingClock.current != null) RecordingClock.current!!.frameTimeNs.get() else 0L
                app.sessionTimeline().recordAnchor(context.localSessionId, relativeNs, anchorRealtimeMs)
                // The session runs: screen tags and gestures are accepted from now on. The tagging
                // coordinator begins it at this epoch and drains the tags queued before it.
                val repository = app.getSessionRepository()
                repository.sessionId = context.localSessionId
                repository.sessionActive.set(true)
                // With no lifecycle manager, the epoch passed is 0.
                app.getScreenTaggingCoordinator().startNewSession(null, SessionLifecycleManager.instance?.epoch?.get() ?: 0L, anchorRealtimeMs)
            } catch (e: Exception) {
                // A failure in recording the anchor or activating the session is only logged, and
                // setup continues.
                Verbose.debugE(ExceptionLogMessage(7, e), Verbose.LogTag.SCREEN_RECORDING)
            }
            // The controller is prepared before it receives a fresh session name.
            controller.prepare()
            controller.sessionName = FileUtils.newSessionName()
            val storageSettings = app.storageSettings
            // A negative file limit clears data.zip when zipping is enabled, and data.txt
            // otherwise.
            if (storageSettings.fileLimit < 0) {
                DataFileCleaner.clear(if (storageSettings.zipEnabled) "data.zip" else "data.txt")
            }
            val directoryName = controller.sessionDirectoryName()
            var directoryPath = directoryName
            // A null directory name becomes an empty string, so sessionDirectory still gets a
            // path.
            if (directoryName == null) {
                directoryPath = ""
            }
            val file = File(FileHelper.sessionDirectory(directoryPath))
            if (!file.exists()) {
                file.mkdirs()
            }
            if (storageSettings.tickerEnabled) {
                // The tick task runs at once and then every 1,000 ms on the timer's thread.
                controller.timer = Timer()
                val tickTask = RecordingTickTask(controller)
                controller.timer.schedule(tickTask, 0L, 1000L)
            }
            val settings = app.recordingSettings
            if (settings.videoEnabled) {
                val videoController = RecordingUtils.screenVideoController()
                val callback = VideoStartCallback(controller)
                val consumer = ResultConsumer(callback)
                // A ready video controller hands its result to the consumer right here; otherwise
                // the consumer is registered as a listener.
                if (videoController.ready.get()) {
                    consumer.invoke(videoController.result.get())
                } else {
                    videoController.addListener(consumer)
                }
            }
            val sessionJson: JSONObject? = FileUtils.readSessionJson(controller.sessionName)
            // When no session JSON is found, the settings keep whatever JSON they already held.
            if (sessionJson != null) {
                settings.sessionJson = sessionJson
            }
            val isDebuggerAttached = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
            val dimensions = app.videoDimensions
            // The recorder starts only when no debugger is attached or awaited, both dimensions
            // are above 0 and no recorder exists yet; for example, 1080 by 0 skips it.
            if (!isDebuggerAttached && dimensions.width > 0 && dimensions.height > 0 && controller.recorder == null) {
                controller.startRecorder(dimensions)
            }
            // The timeline checkpoint (every 50 facts or 2 minutes) runs with the session.
            RecordingUtils.sharedCheckpointManager().start()
            if (storageSettings.writerEnabled) {
                // The writer uses the same session directory as above.
                controller.sessionManager = SessionManager(File(FileHelper.sessionDirectory(directoryPath)))
            }
            val flushScheduler = app.flushSchedulerLazy.value
            // A positive interval cancels any earlier flush job and launches a new one on the IO
            // dispatcher; an interval of 0 or less leaves the existing job as it is.
            if (flushScheduler.interval > 0) {
                val job = flushScheduler.job
                if (job != null) {
                    job.cancel(null)
                }
                flushScheduler.job = CoroutineScope(Dispatchers.IO).launch(block = FlushJob(flushScheduler, null))
            }
        } catch (e: Exception) {
            // Any setup failure is logged and returns, so the follow-up task below is not queued.
            Verbose.e(ErrorLogMessage(18, e), Verbose.LogTag.DEFAULT)
            return
        }
        try {
            // The follow-up task goes to the same scheduler as the persistence task and is queued
            // after it; a failure to queue it is ignored.
            val holder = RecordingServiceHolder.getInstance()
            holder.scheduler.execute(SessionTask(holder, 2))
        } catch (e: Exception) {
        }
    }
}
