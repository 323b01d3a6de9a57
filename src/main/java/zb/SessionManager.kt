/*
 * Coordinates the start, restart and stop of a recording session around one shared sessionState.
 * beginSession applies a UXConfig to the config holder and the process-wide screen tagger, resets
 * the start flags, then has runVerification launch the start gateway on this manager's IO scope.
 * The gateway's outcome comes back through the companion's handleStartResponse into
 * handleSessionEvent. On success, awaitActivityPhase initializes the session and gives the
 * activity to the lifecycle tracker only while errorReporter's state still shows that same session
 * as active. Failures end in reportVerificationFailure or cancelVerifiedSession, which move the
 * lifecycle to failed and notify the verification callbacks with false.
 */
package app.session5

import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import kotlinx.coroutines.sync.Mutex
import com.uxcam.datamodel.UXConfig
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.capture.FeatureFlags as CaptureFeatureFlags
import com.uxcam.screenshot.occlusion.OcclusionRegistry
import com.uxcam.screenshot.occlusion.RuleSource
import com.uxcam.screenshot.occlusion.ViewRulesApplier
import app.fragments.FragmentWatcher
import hg.OcclusionRuleMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import occlusion.OcclusionManager
import tagging.ScreenTagger
import xb.VerificationCallback
import app.session4.FragmentStateSaver

/**
 * Coordinates configuration, verification and start of a UXCam session.
 */
class SessionManager(
    val sessionState: SessionManager2,
    val application: Application?,
    val configRepository: ConfigHolder,
    private val activityLifecycleTracker: ActivityLifecycleTracker,
    private val verifier: FragmentWatcher,
    fragmentStateSaver: FragmentStateSaver,
    val store: SessionHelper,
    val sessionInitializer: SessionContextInitializer,
    val errorReporter: SessionLifecycleManager,
) {

    /**
     * Static entry points that forward to private members of the given manager, so callers holding
     * a manager can reach hasAppKey, getStateHolder, handleSessionEvent, reportVerificationFailure
     * and awaitActivityPhase.
     */
    companion object {
        /**
         * Process-wide flag, set to true only after the text occlusion engine's initialize returns
         * without throwing; after a failure it stays false, so a later applyConfiguration with a
         * text occlusion tries again.
         */
        @JvmField
        var textOcclusionInitialized = false

        /**
         * Logs an error when the key is missing, as hasAppKey does on every call.
         */
        fun arePreconditionsMet(manager: SessionManager): Boolean = manager.hasAppKey()

        fun getStateHolder(manager: SessionManager): StateHolder = manager.getStateHolder()

        /**
         * The response is cast to BaseRequest here, so any other type throws ClassCastException
         * before handleSessionEvent runs.
         */
        fun handleStartResponse(manager: SessionManager, response: Any) = manager.handleSessionEvent(response as BaseRequest)

        suspend fun handleStartFailure(manager: SessionManager, exception: Exception) = manager.reportVerificationFailure(exception)

        /**
         * Passes on awaitActivityPhase's result, which is false when the session is not the
         * running one once the activity phase ends.
         */
        suspend fun runActivityPhase(manager: SessionManager, sessionContext: SessionContext, activity: Activity?): Boolean =
            manager.awaitActivityPhase(sessionContext, activity)
    }

    /**
     * Both properties return errorReporter; waitWhileStarting polls its state through this name,
     * and awaitActivityPhase reads the same state directly.
     */
    val lifecycleManager: SessionLifecycleManager get() = errorReporter
    val lifecycle: SessionLifecycleManager get() = errorReporter

    /**
     * Same check as the companion's arePreconditionsMet; restartSession requires it together with
     * the started flag.
     */
    fun preconditionsMet(): Boolean = hasAppKey()

    val stateGuard = Mutex()
    /** The lazy verifying starter, as the start task and the cached-config provider read it. */
    val holder: Lazy<StateHolder> = lazy(SessionServiceFactory(this))
    /**
     * Delegates to holder, so the first read creates the starter through
     * SessionServiceFactory(this), and getStateHolder, sessionController and
     * cancelVerifiedSession's failure path all see that one instance.
     */
    private val sessionHolder: StateHolder by holder
    /**
     * Created on first use; reporterHolder reads the lazy value on each access, so every caller
     * gets the same stopper.
     */
    val sessionStopper: Lazy<SessionStopper> = lazy(SessionStopGatewayFactory(this))
    private val reporterHolder: SessionStopper get() = sessionStopper.value
    /**
     * Coroutines launched here run on the IO dispatcher; nothing in this class cancels this scope.
     */
    val coroutineScope = CoroutineScope(Dispatchers.IO)

    fun getReporter(): SessionStopper = reporterHolder

    /** The stopper the cancel path waits on. */
    fun getVerificationResult(): SessionStopper = reporterHolder

    /**
     * Stops the running session as a manual stop, on this manager's scope, then clears the started
     * flag and marks the SDK stopped manually (a return to the foreground starts no session).
     */
    fun stopSession() {
        // The launch makes stopSession return at once; the stop and the cleanup run later, so a
        // caller cannot assume the session has stopped when this call returns.
        coroutineScope.launch {
            RecordingUtils.executeWithDefaults(reporterHolder, isManual = true)
            // Runs only after executeWithDefaults has returned, because both steps run in order
            // within the same coroutine.
            reporterHolder.sessionStore.cleanup(true)
        }
    }

    /** The verifying starter that runs this manager's session starts. */
    internal val sessionController: SessionManager3
        get() = sessionHolder as SessionManager3

    /** The verifying starter as the restart and start tasks name it. */
    internal val stateManager: SessionManager3
        get() = sessionController

    /**
     * Registers this manager as sessionState's starter during construction, before either lazy
     * holder is created.
     */
    init {
        sessionState.starter = this
    }

    /** Waits up to [timeoutMs] while a session is verifying or active. */
    suspend fun waitFor(timeoutMs: Long) = waitWhileStarting(timeoutMs)

    /** A start that failed after verification: recording stops and the session is cancelled. */
    suspend fun clearSession(sessionContext: SessionContext, exception: Exception) =
        cancelVerifiedSession(sessionContext, exception)

    /**
     * Does the same as clearSession: both go to cancelVerifiedSession.
     */
    suspend fun reportError(sessionContext: SessionContext, exception: Exception) =
        cancelVerifiedSession(sessionContext, exception)

    /** The verified session begins recording on [activity]; false when it is no longer the active one. */
    fun startWithActivity(sessionContext: SessionContext, activity: Activity): Boolean {
        // shouldProceed decides by local session id whether this session may still go on; on false
        // no anchor is built and recording is not started.
        if (!errorReporter.shouldProceed(sessionContext.localSessionId)) return false
        // The anchor records the session id with a monotonic nanosecond reading and the elapsed
        // time since boot, both taken at the same moment.
        val anchor = RecordingAnchor(sessionContext.localSessionId, System.nanoTime(), android.os.SystemClock.elapsedRealtime())
        StartRecordingSession(sessionInitializer, sessionContext, activity, anchor).invoke()
        return true
    }

    /** The session reached running: it is still the active one. */
    fun startRunning(sessionContext: SessionContext): Boolean {
        if (!errorReporter.shouldProceed(sessionContext.localSessionId)) return false
        sessionState.isReady = true
        return true
    }

    /** The start of [sessionContext] on an activity found later. */
    fun startSession(sessionContext: SessionContext, activity: Activity) {
        // startRunning runs only after startWithActivity returned true, and it checks
        // shouldProceed again, so a session that stops between the two calls is not marked ready.
        if (startWithActivity(sessionContext, activity)) startRunning(sessionContext)
    }

    /** An activity became available for a session that had none: its start runs on this manager's scope. */
    fun onActivityFound(sessionContext: SessionContext, activity: Activity) =
        ActivityLaunchHandler(this, sessionContext).invoke(activity)

    /** Recomputes the start flags from the lifecycle: ready only while a session is active. */
    fun refreshSessionState() {
        // Any lifecycle state other than ActiveState clears isReady.
        sessionState.isReady = errorReporter.state.value is ActiveState
    }

    fun startWithContext(context: Activity, config: UXConfig) {
        // isPaused works as a one-time guard: the first call sets it and registers the activity
        // tracker, and later calls skip registration but still reach beginSession.
        if (!sessionState.isPaused) {
            sessionState.isPaused = true
            val builder = JsonPayloadBuilder()
            val tracker = ActivityLifecycleTracker2(sessionState, verifier, builder)
            // The same tracker becomes sessionState's sessionInfo and is registered both with
            // AppComponents and as the application's activity lifecycle callback.
            sessionState.sessionInfo = tracker
            AppComponents.registerActivityTracker(tracker, context)
            context.application.registerActivityLifecycleCallbacks(tracker)
            LifecycleObserverRegistrar.registerSessionRepository(sessionState)
        }

        // Runs on every call; beginSession ignores it when the session is already initialized.
        beginSession(config, context)

        try {
            // A null window or a decor view that is not a ViewGroup attaches no overlay, and any
            // exception from attaching is dropped without logging.
            val rootView = context.window?.decorView
            if (rootView is ViewGroup) {
                OcclusionManager.getInstance().attachOverlay(rootView)
            }
        } catch (_: Exception) { }
    }

    fun beginSession(config: UXConfig, activity: Activity?) {
        try {
            // A start while initialized is true does nothing more; it is logged only when both
            // verbose and debug logging are on.
            if (sessionState.initialized.get()) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "SDK already active, ignoring startWithConfiguration call",
                            Verbose.LogLevel.DEBUG, Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) { e.printStackTrace() }
                }
                return
            }

            // The configuration is applied before the start flags are reset and verification
            // starts, so the start gateway sees the new settings.
            applyConfiguration(config)
            sessionState.initialized.set(false)
            // The session is marked not ready and the stored activity reference is dropped until a
            // new session reaches running.
            sessionState.isReady = false
            sessionState.activityRef = null
            // A start call ends an earlier stop call's manual stop.
            sessionState.isRecording = false

            // The activity travels inside ManualRecordingStart, and handleSessionEvent reads it
            // back from there on success; isInitial true makes the gateway check preconditions.
            runVerification(ManualRecordingStart(configuration = config, activity = activity), isInitial = true)
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "Failed to start with configuration: ${e.message}",
                        Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT
                    )
                } catch (ex: Exception) { ex.printStackTrace() }
            }
        }
    }

    fun applyConfiguration(config: UXConfig) {
        // Merges the given config into the holder's config; the log checks below read the merged
        // config, while the tagger settings further down read the given config.
        configRepository.getConfig().apply(config)

        if (config.isExperimentalForceQuitVideoRecoveryEnabled) {
            // Only ever set to true here; a later config with the option off does not clear this
            // cache entry.
            FeatureFlags.cache.put("crash_safe_video", true)
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "Experimental force quit video recovery enabled",
                        Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) { e.printStackTrace() }
            }
        }
        val uxConfig = configRepository.getConfig()
        if (uxConfig.isAutomaticScreenNameTaggingEnabled) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "AutomaticScreenNameTagging has been enabled.",
                        Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        if (uxConfig.multiSessionRecordStatus == UXConfig.MultiSessionRecordStatus.ENABLED) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "MultiSessionRecord has been enabled.",
                        Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        if (uxConfig.isCrashHandlingEnabled) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "CrashHandling has been enabled.",
                        Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        if (uxConfig.honorFlagSecure()) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "HonorFlagSecure has been enabled.",
                        Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        if (uxConfig.isImprovedScreenCaptureEnabled) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "ImprovedScreenCapture has been enabled.",
                        Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        val occlusions = uxConfig.occlusions
        // A null or empty occlusion list gives no log line.
        if (occlusions != null && !occlusions.isEmpty()) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "Occlusion has been enabled.",
                        Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        if (uxConfig.environment != null) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "Environment: ${uxConfig.environment}",
                        Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        // Creates the process-wide tagger on first use; every later call reuses the same instance
        // and its registry.
        if (ScreenTagger.instance == null) {
            ScreenTagger.instance = ScreenTagger()
        }
        val tagger = ScreenTagger.instance!!
        val screenTagger = tagger.captureSettings

        // Improved capture on the tagger's capture settings follows the given config, not the
        // merged one.
        screenTagger.setEnabled(config.isImprovedScreenCaptureEnabled)
        // Each non-null occlusion is mapped to rules tagged as config rules and applied to the
        // tagger's registry with its own update, so a list of three occlusions makes three
        // updates.
        for (occlusion in config.occlusions) {
            val holder = tagger
            if (occlusion != null) {
                val rules = OcclusionRuleMapper.toRules(occlusion, RuleSource.CONFIG)
                val registry: OcclusionRegistry = holder.registry
                registry.update(ViewRulesApplier(rules, registry))
            }

            // Matches by exact class name, so only that class, and no subclass of it, turns on
            // text occlusion.
            if (occlusion?.javaClass?.name == "com.uxcam.screenshot.model.UXCamAITextOcclusion") {
                // The override is set to true even when engine initialization below fails.
                CaptureFeatureFlags.flagOverrides.put("ai_text_occlusion", true)
                if (!textOcclusionInitialized) {
                    try {
                        if (ScreenTagger.instance == null) {
                            ScreenTagger.instance = ScreenTagger()
                        }
                        val scanner = ScreenTagger.instance!!
                        // Receives application as given, which may be null.
                        scanner.textOcclusionEngine.initialize(application)
                        textOcclusionInitialized = true
                    } catch (e: Exception) {
                        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            try {
                                Verbose.Companion.logInternal(
                                    "Failed to initialize Text Occlusion Engine: ${e.message}: ${e.message}",
                                    Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT
                                )
                            } catch (ex: Exception) { ex.printStackTrace() }
                        }
                    }
                }
            }
        }
        // Written on every call, so a config with frame sync occlusion off sets this override to
        // false.
        CaptureFeatureFlags.flagOverrides.put("marker_based_occlusion", config.isFrameSyncOcclusionEnabled)
        // Secure handling on the capture settings follows the given config's honorFlagSecure
        // value.
        screenTagger.setSecure(config.honorFlagSecure())
    }

    /** Starts a new session on return to the foreground; [autoStartService] also checks the start preconditions. */
    fun restartSession(identity: SessionIdentity, autoStartService: Boolean) {
        // A foreground restart needs the app key a start configured, as every start does, and an SDK
        // that was started and not stopped by the stop call (which clears the started flag).
        if (preconditionsMet() && sessionState.started.get()) runVerification(ForegroundResume, isInitial = autoStartService)
    }

    /**
     * Used by beginSession with isInitial true and by restartSession with its autoStartService
     * flag.
     */
    fun runVerification(request: RecordingStart, isInitial: Boolean) {
        // The scheduler is initialized only when an Application was given.
        application?.let { app -> RecordingUtils.initScheduler(app) }

        // Register the foreground state tracker before verification starts
        val app = application ?: application?.applicationContext as? Application
        // Tracker registration is skipped without an Application; if registration throws, the
        // failure is logged and verification still goes ahead.
        if (app != null) {
            try {
                ForegroundTrackerRegistry.registerTracker(app)
            } catch (e: Exception) {
                // Non-fatal: verification continues without it
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "Failed to register ForegroundStateTracker before verification: ${e.message}",
                            Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                        )
                    } catch (ex: Exception) { ex.printStackTrace() }
                }
            }
        }

        // runVerification returns before the gateway runs; the gateway checks preconditions only
        // when isInitial is true.
        coroutineScope.launch {
            startSessionGateway(checkPreconditions = isInitial, manager = this@SessionManager, parameters = request)
        }
    }

    /**
     * Result types not listed in the branches below are ignored, as the when has no else branch.
     */
    private fun handleSessionEvent(trigger: BaseRequest) {
        when (trigger) {
            is SessionSuccess -> {
                val sessionContext = trigger.sessionContext
                // Only a manual start carries an activity; a ForegroundResume start runs the
                // activity phase with null, so no activity is handed to the lifecycle tracker.
                val activity = (trigger.trigger as? ManualRecordingStart)?.activity
                coroutineScope.launch {
                    // The boolean result of the activity phase is dropped here; a session that is
                    // no longer active is only logged inside awaitActivityPhase.
                    awaitActivityPhase(sessionContext, activity)
                }
            }
            is FailureResult -> {
                val errorMessage = trigger.message
                // A failed verification reports false to every registered callback; the message
                // itself is not passed on.
                notifyNotVerified()
            }
            is SkippedResult2 -> {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "Session start skipped: ${trigger.reason}",
                            Verbose.LogLevel.INFO, Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) { e.printStackTrace() }
                }
                // Only a start skipped because the app is in the background, with a pending
                // session attached, starts the trim; other skip reasons are only logged.
                if (trigger.reason == SkipReason.APP_IN_BACKGROUND) {
                    val pendingCtx = trigger.activeSession
                    if (pendingCtx != null) {
                        coroutineScope.launch {
                            TrimmedVideoSaver.doTrim(pendingCtx, this@SessionManager)
                        }
                    }
                }
            }
            is AlreadyInProgressTrigger -> {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "Session start already in progress",
                            Verbose.LogLevel.INFO, Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) { e.printStackTrace() }
                }
            }
        }
    }

    /**
     * Each callback is cast to VerificationCallback inside the try, so a failed cast or a throwing
     * callback is caught for that callback alone and the remaining callbacks are still notified.
     */
    fun notifyNotVerified() {
        for (callback in sessionState.callbacks) {
            try {
                (callback as VerificationCallback).callback.success(false)
            } catch (e: Exception) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "Failed to notify verification listener: ${e.message}",
                            Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                        )
                    } catch (ex: Exception) { ex.printStackTrace() }
                }
            }
        }
    }

    /**
     * Reports true to each callback, with the same failure handling for each callback as
     * notifyNotVerified.
     */
    private fun notifyVerificationSuccess() {
        for (callback in sessionState.callbacks) {
            try {
                (callback as VerificationCallback).callback.success(true)
            } catch (e: Exception) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal(
                            "Failed to notify verification listener: ${e.message}",
                            Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                        )
                    } catch (ex: Exception) { ex.printStackTrace() }
                }
            }
        }
    }

    private fun hasAppKey(): Boolean {
        // A null or empty app key both count as missing; the error is logged with verbose logging
        // on, with no debug check.
        val hasKey = !configRepository.getConfig().appKey.isNullOrEmpty()
        if (!hasKey && Verbose.verboseEnabled) {
            try {
                Verbose.Companion.logInternal(
                    "UXCam app key is not configured. Please call UXCam.startWithConfiguration() with a valid app key.",
                    Verbose.LogLevel.ERROR, Verbose.LogTag.SESSION
                )
            } catch (e: Exception) { e.printStackTrace() }
        }
        return hasKey
    }

    private suspend fun cancelVerifiedSession(sessionContext: SessionContext, exception: Exception) {
        try {
            // The normal path stops recording, then cancels the session as a technical fault under
            // its local id; this path does not change the lifecycle state itself.
            val recordingManager = App.instance.getAppComponents().getRecordingManager()
            recordingManager.stopRecording()
            App.instance.getAppComponents().getSessionCanceller().cancelSession(
                CancelCause(exception), CancelReason.TECH_FAULT, sessionContext.localSessionId
            )
        } catch (e: Exception) {
            // Reached only when stopping or cancelling throws.
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "Failed to cancel verified session ${sessionContext.localSessionId}: ${e.message}",
                        Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                    )
                } catch (ex: Exception) { ex.printStackTrace() }
            }
            // The failed state carries the message of the original start exception, not of the
            // exception thrown while cancelling.
            errorReporter.transitionToFailed(ErrorCode.INTERNAL_ERROR, exception.message)
            // This assumes sessionHolder is a SessionManager3. Any other StateHolder makes this
            // cast throw outside the try.
            val controller = sessionHolder as SessionManager3
            // The mark runs on the starter's own scope, and this method returns without waiting
            // for it.
            controller.scope.launch {
                MarkStartCoroutine(controller, "mark start failed").execute()
            }
        }
    }

    private suspend fun awaitActivityPhase(sessionContext: SessionContext, activity: Activity?): Boolean {
        // The frame cache update runs on IO and finishes before the session is initialized on the
        // caller's context.
        withContext(Dispatchers.IO) {
            FrameCacheUpdater(sessionContext, this@SessionManager).update()
        }
        sessionInitializer.initialize(sessionContext, activity)

        val state = errorReporter.state.value
        val stateSessionId = state.sessionId()

        // Both the state type and the id must match: an ActiveState for session B while this
        // context is session A returns false and leaves isReady unchanged.
        if (state !is ActiveState || stateSessionId != sessionContext.localSessionId) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "Session did not reach running state after activity phase. expected=${sessionContext.localSessionId} actual=$stateSessionId state=$state",
                        Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) { e.printStackTrace() }
            }
            return false
        }

        // Set before the main-thread check, so isReady is true even when the session stops before
        // its activity is handed over.
        sessionState.isReady = true
        // Checked again on the main thread: a session stopped meanwhile gives its activity no setup (whose start
        // task would start another session).
        if (activity != null) withContext(Dispatchers.Main) {
            val now = errorReporter.state.value
            // The activity is handed over only while the same session is still active when this
            // block runs on the main thread.
            if (now is ActiveState && now.sessionId() == sessionContext.localSessionId) activityLifecycleTracker.onActivityAvailable(activity)
        }
        return true
    }

    /**
     * Moves the lifecycle to failed with the exception's message, then reports false to every
     * verification callback.
     */
    private suspend fun reportVerificationFailure(exception: Exception) {
        errorReporter.transitionToFailed(ErrorCode.INTERNAL_ERROR, exception.message)
        notifyNotVerified()
    }

    /**
     * Polls the lifecycle every 100 ms and returns once the state is neither verifying nor active;
     * with timeoutMs 250 the checks come at about 0, 100 and 200 ms, and the loop ends near 300
     * ms, so the wait can run up to one poll past the timeout.
     */
    private suspend fun waitWhileStarting(timeoutMs: Long) {
        val startedAt = System.currentTimeMillis()
        try {
            // A timeout of zero or less returns at once without reading the state.
            while (System.currentTimeMillis() - startedAt < timeoutMs) {
                val state = lifecycleManager.state.value
                if (state is VerifyingState || state is ActiveState) {
                    delay(100L)
                } else {
                    return
                }
            }
        } catch (_: Exception) {
            // Any failure ends the wait.
        }
    }

    /**
     * Reading sessionHolder creates the lazy starter on the first call.
     */
    private fun getStateHolder(): StateHolder = sessionHolder
}
