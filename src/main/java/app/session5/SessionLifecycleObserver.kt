/*
 * Reacts to the app moving to the background or foreground. It dispatches a timed event to the
 * app's session lifecycle manager and waits for the result. It then acts on each marker that comes
 * back: it sets the shared ScreenTagger short-break flag, sends telemetry, launches a session
 * stop, or restarts the session. The stop launched on background is kept in stopJob. Both
 * callbacks cancel that stop before they dispatch, so an early return to the foreground can abort
 * it. Each onForeground call also queues an orchestrator task.
 */
package app.session5

import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import tagging.ScreenTagger

/**
 * Observes app lifecycle events (foreground/background).
 * Handles session pausing/resuming based on app state.
 */

internal class SessionLifecycleObserver(
    private val sessionRepository: SessionManager2,
    private val scope: CoroutineScope, label: String
) {

    /**
     * Restarts with SessionIdentity.EMPTY and without auto-starting the service. Any exception is
     * swallowed, and it is logged only when both the verbose and debug flags are on.
     */
    private fun restartSessionOnForeground(manager: SessionManager) {
        try {
            manager.restartSession(SessionIdentity.EMPTY, autoStartService = false)
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    val message = "Error restarting session on foreground: ${e.message}"
                    Verbose.logInternal(message, level = Verbose.LogLevel.ERROR, tag = Verbose.LogTag.DEFAULT)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }

    /**
     * Only onBackground assigns this field. Stops launched from onForeground run on
     * sessionStopScope and are not tracked here, so a later callback cannot cancel them.
     */
    private var stopJob: Job? = null

    fun onBackground(source: String) {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                val message = "[LIFECYCLE_BACKGROUND] Event=onBackground WillStopSession=true Source=$source"
                Verbose.logInternal(message, level = Verbose.LogLevel.INFO, tag = Verbose.LogTag.SESSION)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val container = App.getInstance()
        val lifecycleState = container.sessionLifecycleManager
        // Cancelling first means that two background calls in a row never leave two tracked stops
        // running.
        stopJob?.cancel()
        stopJob = null
        val backgroundEvent = AppMovedToBackground(System.currentTimeMillis())
        // runBlocking holds the calling thread until dispatch returns. The markers handled below
        // therefore belong to this transition.
        val marker = runBlocking(Dispatchers.Default) {
            lifecycleState.dispatch(backgroundEvent)
        }
        // Only ShortBreakUpdate and SessionStopMarker are acted on here; any other marker type is
        // ignored.
        for (event in marker.events) {
            if (event is ShortBreakUpdate) {
                if (ScreenTagger.instance == null) {
                    ScreenTagger.instance = ScreenTagger()
                }
                val tagger = ScreenTagger.instance!!
                tagger.settings.shortBreakAllowed = event.allowed
                // When a short break is allowed, a delayed stop is scheduled and telemetry is sent
                // with the pause delay. An exception from scheduleStop is ignored, so the
                // telemetry is still sent.
                if (tagger.settings.shortBreakAllowed) {
                    try { container.sessionLifecycleManager.scheduleStop() } catch (_: Exception) {}
                    val builder = TelemetryEvent(0)
                    builder.message = builder.message.replace("#event#", "allowShortBreak.background")
                    builder.addField("pauseDelay", lifecycleState.timing.delay.toInt())
                    builder.addField("timestamp", System.currentTimeMillis().toString())
                    builder.send(1)
                }
                continue
            }
            if (event is SessionStopMarker) {
                val sessionStopper = container.sessionManager.sessionStopper.value
                // The stop runs in the observer's scope, and its Job is kept so the next callback
                // can cancel it.
                stopJob = scope.launch {
                    sessionStopper.stop(false, event.skipUpload) {}
                }
            }
        }
    }

    fun onForeground(source: String) {
        val container = App.getInstance()
        val lifecycleState = container.sessionLifecycleManager
        val sessionManager = container.sessionManager
        val sessionStopper = sessionManager.sessionStopper.value
        // This is read before the cancel below clears the field, so the log line shows whether a
        // pending stop was aborted.
        val wasCancellingStopJob = stopJob != null
        stopJob?.cancel()
        stopJob = null
        val lifecycleStateValue = lifecycleState.stateView.value
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                val message = "[LIFECYCLE_FOREGROUND] Event=onForeground LifecycleState=$lifecycleStateValue CancellingStopJob=$wasCancellingStopJob Source=$source"
                Verbose.logInternal(message, level = Verbose.LogLevel.INFO, tag = Verbose.LogTag.SESSION)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val foregroundEvent = SessionTimingMarker(System.currentTimeMillis())
        val marker = runBlocking(Dispatchers.Default) {
            lifecycleState.dispatch(foregroundEvent)
        }
        // Both flags are computed over the whole batch before the loop. The stop callback and the
        // restart after the loop then see them whatever order the markers arrive in.
        val hadStop = marker.events.any { it is SessionStopMarker }
        val hadForeground = marker.events.any { it is AppMovedToForeground }
        var resumed = false
        marker.events.forEach { event ->
            when (event) {
                is ShortBreakUpdate -> {
                    if (ScreenTagger.instance == null) {
                        ScreenTagger.instance = ScreenTagger()
                    }
                    val tagger = ScreenTagger.instance!!
                    tagger.settings.shortBreakAllowed = event.allowed
                }
                is SessionTimingUpdate -> {
                    val builder = TelemetryEvent(0)
                    builder.message = builder.message.replace("#event#", "allowShortBreak.foreground")
                    builder.addField("pauseDelay", event.delay.toInt())
                    builder.addField("backgroundDuration", event.backgroundDuration.toString())
                    builder.addField("action", "continue_session")
                    builder.send(1)
                    try {
                        container.sessionLifecycleManager.markActiveTime(event.backgroundDuration)
                    } catch (_: Exception) {}
                    val elapsedMs = event.backgroundDuration
                    // Only a positive background duration adjusts timeouts. If the app scope is
                    // not ready yet, the adjustment is registered as a listener instead of being
                    // run now.
                    if (elapsedMs > 0L) {
                        val appScope = currentAppScope()
                        val timeoutAdjustment = SessionTimingUpdater(elapsedMs)
                        if (appScope.ready.get()) {
                            timeoutAdjustment.invoke(appScope.result.get())
                        } else {
                            appScope.addListener(timeoutAdjustment)
                        }
                    }
                    // This marks the session as continued, which skips the zero active-time mark
                    // below.
                    resumed = true
                }
                is SessionStopMarker -> {
                    val skipUpload = event.skipUpload
                    // The restart waits for the stop to finish, and it happens only if the same
                    // batch also held AppMovedToForeground.
                    val onStopComplete: () -> Unit = {
                        if (hadForeground) {
                            restartSessionOnForeground(sessionManager)
                        }
                    }
                    sessionStopScope.launch {
                        sessionStopper.stop(false, skipUpload, onStopComplete)
                    }
                }
                is AppMovedToForeground -> Unit
            }
        }
        // If the batch is just [AppMovedToForeground], the restart happens here at once. If it is
        // [SessionStopMarker, AppMovedToForeground], the restart is left to onStopComplete, so it
        // does not run twice.
        if (hadForeground && !hadStop) {
            (sessionRepository as SessionManager2).isRecording = false
            restartSessionOnForeground(sessionManager)
        }
        // When there was neither a stop nor a resume and the state is ActiveState, active time is
        // marked with a zero duration.
        if (!hadStop && !resumed) {
            val lifecycleNow = lifecycleState.stateView.value
            if (lifecycleNow is ActiveState) {
                try {
                    container.sessionLifecycleManager.markActiveTime(0L)
                } catch (_: Exception) {}
            }
        }
        // This is queued on every foreground call. A failure is logged only when both flags are on
        // and does not stop the callback.
        try {
            val appContainer = CancelOrchestrator.instance()
            appContainer.executor.execute(OrchestratorTask(appContainer, 4))
        } catch (e: Exception) {
            val message = "Failed to re-schedule pending uploads on foreground: ${e.message}"
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(message, level = Verbose.LogLevel.WARNING, tag = Verbose.LogTag.DEFAULT)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }
}
