/*
 * Sets up activity-level instrumentation and picks how the app's move to the background is
 * detected. initialize runs registerAppCallbacks, which registers the foreground tracker and a
 * lifecycle-callback object once under registrationLock and then tries to settle background
 * detection. onActivityAvailable handles each activity: it may re-run the startup precheck, stores
 * the activity weakly, submits a session-start task, updates screen-tagging focus, wraps the
 * window callback and hooks fragment callbacks. onPrecheckResolved picks process lifecycle when
 * the precheck allows it and registration succeeds, and otherwise an activity-counting holder
 * added to ForegroundTrackerRegistry listeners; isBackgroundDetectionPending reads the resulting
 * volatile flags.
 */
package app.session5

import android.app.Activity
import android.app.Application
import androidx.fragment.app.FragmentActivity
import app.fragments.FragmentWatcher
import callbacks.FragmentLifecycleTracker
import app.session4.FragmentStateSaver
import app.session4.SessionStartTask
import util.FileUtils
import com.uxcam.screenaction.log.Verbose
import java.lang.ref.WeakReference

/**
 * Handles Activity lifecycle monitoring, activity stack tracking,
 * lifecycle observer registration, and UI instrumentation.
 */
class ActivityLifecycleTracker(
    val activityState: SessionManager2,
    val fragmentWatcher: FragmentWatcher,
    fragmentStateSaver: FragmentStateSaver
) {
    /**
     * The precheck result is read through result.get(); null means the precheck has not completed,
     * which several methods below treat as still pending.
     */
    val startupPrecheck = StartupPrecheckRunner

    /**
     * Set only by onPrecheckResolved from the return value of registerProcessLifecycleOwner; once
     * true, later registration attempts return early.
     */
    @Volatile var processLifecycleActive = false
    /**
     * Non-null exactly while this tracker's holder sits in ForegroundTrackerRegistry.listeners;
     * the early return in registerActivityCountingObserver keeps it to at most one holder.
     */
    @Volatile internal var activityCountingObserver: ActivityCounterHolder? = null
    /**
     * Guards the check-then-set of activityState.isPaused so concurrent calls cannot register the
     * callbacks twice.
     */
    val registrationLock = Any()
    /**
     * Serializes the choice between process lifecycle and activity counting, so the flag and the
     * holder are updated together.
     */
    val precheckLock = Any()

    fun initialize() = registerAppCallbacks()

    fun registerAppCallbacks() {
        val app = FileUtils.applicationContext() as Application

        // Runs outside the lock, so the result may or may not be ready when onPrecheckResolved
        // reads it at the end of this method.
        startupPrecheck.initialize(app)

        synchronized(registrationLock) {
            if (!activityState.isPaused) {
                try {
                    // A failure here is only logged; the callback registration below still runs.
                    ForegroundTrackerRegistry.registerTracker(app)
                } catch (e: Exception) {
                    logVerbose(Verbose.LogLevel.WARNING) { "Failed to register ForegroundStateTracker: ${e.message}" }
                }

                // Marks the application callbacks as registered so this block runs only once.
                activityState.isPaused = true
                logVerbose(Verbose.LogLevel.DEBUG) { "UXApplicationCallback registered" }

                val sessionCallbacks = ActivityLifecycleTracker2(
                    activityState, fragmentWatcher, JsonPayloadBuilder()
                )
                // Kept in sessionInfo so onActivityAvailable can attach the same callbacks object
                // to each activity later.
                activityState.sessionInfo = sessionCallbacks
                app.registerActivityLifecycleCallbacks(sessionCallbacks)
            }
        }

        // With no activity, a still-pending precheck registers nothing here; the decision is
        // retried from onActivityAvailable.
        onPrecheckResolved(activeActivity = null)
    }

    fun trackActivity(activity: Activity?) {
        // Compares referents, so an activity already held is not added twice; entries are weak
        // references and may read back null once collected.
        if (activityState.pendingEvents.any { it.get() == activity }) {
            return
        }
        if (activity != null) {
            activityState.pendingEvents.add(WeakReference<Activity?>(activity))
        }
        logVerbose(Verbose.LogLevel.DEBUG) { "added :${activity!!.javaClass.simpleName}" }
    }

    fun onActivityAvailable(activity: Activity) {
        // The whole body is guarded so any failure is logged instead of reaching the caller; the
        // inner try blocks let later steps run after a coordinator or fragment failure.
        try {
            logVerbose(Verbose.LogLevel.DEBUG) { "Executing activity-dependent tasks" }

            // Run the precheck now if background detection is still pending.
            if (isBackgroundDetectionPending()) {
                startupPrecheck.initialize(activity.applicationContext)
                // Checked again after initialize, so onPrecheckResolved runs with this activity
                // only while detection is still pending, for example when the result is still
                // absent or neither mechanism is active.
                if (isBackgroundDetectionPending()) {
                    onPrecheckResolved(activity)
                }
            }

            trackActivity(activity)

            activityState.activityData = SessionExecutor()

            activityState.activityData?.let {
                SessionExecutor.EXECUTOR.submit(SessionStartTask(activity, true, 2))
            }

            // Let the coordinator process the newly available activity before gesture detection starts.
            try {
                val coordinator = ServiceContainer.instance.screenTaggingCoordinator
                // Focus-deferred tags are drained only when the window has focus, while manual
                // activity-less tags are drained either way.
                val hasFocus = ScreenTaggingCoordinator.hasActivityWindowFocus(activity)
                coordinator.focusTracker.updateFocus(activity, hasFocus)
                if (hasFocus) {
                    coordinator.drainFocusDeferredTags(activity)
                }
                coordinator.drainActivitylessTags(activity, manualOnly = true)
            } catch (e: Exception) {
                logVerbose(Verbose.LogLevel.WARNING) { "Error in coordinator.onActivityAvailable: ${e.message}" }
            }

            initGestureDetectors(activity)

            val window = activity.window
            val originalCallback = window.callback
            val sessionManager = activityState.activityData
            if (sessionManager != null) {
                val coordinator = ServiceContainer.instance.screenTaggingCoordinator
                // Rewrapping the existing wrapper's delegate keeps a single wrapper on the window,
                // bound to the current session manager and activity, instead of stacking wrappers
                // on repeat calls.
                if (originalCallback is WindowCallbackWrapper) {
                    window.callback = WindowCallbackWrapper(
                        originalCallback.delegate, sessionManager, activity, coordinator
                    )
                } else {
                    window.callback = WindowCallbackWrapper(originalCallback, sessionManager, activity, coordinator)
                }
            }

            try {
                if (activity is FragmentActivity) {
                    val fm = activity.supportFragmentManager
                    // add returns false for a manager seen before, so each FragmentManager gets
                    // callbacks once; the listener is created lazily and shared by all managers,
                    // and true asks for child fragments too.
                    if (fragmentWatcher.attachedManagers.add(fm)) {
                        val container = ServiceContainer.instance
                        if (container.fragmentLifecycleListener == null) {
                            container.fragmentLifecycleListener =
                                FragmentLifecycleTracker(container.fragmentEventHandler())
                        }
                        val listener = container.fragmentLifecycleListener!!
                        fm.registerFragmentLifecycleCallbacks(listener, true)
                        FragmentWatcher.attach(fm)
                    }
                }
            } catch (e: Exception) {
                logVerbose(Verbose.LogLevel.WARNING) { "Failed to attach fragment: ${e.message}" }
            }

            val sessionCallbacks = activityState.sessionInfo
            sessionCallbacks?.let { AppComponents.attachTracker(it, activity) }

            val repositoryHolder = ServiceContainer.instance.repositoryHolder
            // An exhausted budget triggers the ACTIVITY_AVAILABLE time event on the repository
            // holder.
            val budgetReprocessed = repositoryHolder.budget.isExhausted
            if (budgetReprocessed) {
                repositoryHolder.dispatchTimeEvent(TimeEvents.ACTIVITY_AVAILABLE)
            }
            activityState.isRecording = false
        } catch (e: Exception) {
            logVerbose(Verbose.LogLevel.ERROR) { "Failed to execute activity-dependent tasks: ${e.message}" }
        }
    }

    /**
     * False until the app callbacks are registered. True when there is no result, when neither
     * mechanism is active, or when a counting holder exists although the precheck allows process
     * lifecycle and it is not yet active. Example: provider available, supported, holder set, flag
     * false gives true, so onActivityAvailable retries.
     */
    fun isBackgroundDetectionPending(): Boolean {
        if (!activityState.isPaused) return false
        val result = startupPrecheck.result.get() ?: return true
        val hasObserver = activityCountingObserver != null
        if (!processLifecycleActive && !hasObserver) return true
        if (hasObserver && result.isInitializationProviderAvailable && result.isProcessLifecycleSupported && !processLifecycleActive) {
            return true
        }
        return false
    }

    fun onPrecheckResolved(activeActivity: Activity?) {
        synchronized(precheckLock) {
            // Without a result, the fallback holder is registered only when an activity is known;
            // a null activity simply returns.
            val result = startupPrecheck.result.get() ?: run {
                // Precheck not yet complete; register the fallback observer for a known activity.
                if (activeActivity != null) {
                    registerActivityCountingObserver(activeActivity, "startup precheck pending")
                }
                return
            }

            if (!result.isInitializationProviderAvailable) {
                logVerbose(Verbose.LogLevel.INFO) { LIFECYCLE_SETUP_ERROR_MSG }
                logVerbose(Verbose.LogLevel.INFO) { "SessionKit 3.10.3[637] : session data sent successfully" }
                logVerbose(Verbose.LogLevel.DEBUG) { "androidx.startup.InitializationProvider is not available" }
            } else {
                logVerbose(Verbose.LogLevel.DEBUG) { "androidx.startup.InitializationProvider is available" }
            }

            if (result.isProcessLifecycleSupported) {
                processLifecycleActive = registerProcessLifecycleOwner()
            } else {
                logVerbose(Verbose.LogLevel.INFO) {
                    "ProcessLifecycleOwner not available, ActivityCountingBackgroundObserver will handle all background detection"
                }
            }

            // Activity counting is the fallback when process lifecycle is unavailable
            // or failed to become active.
            val shouldUseActivityCountingFallback = !result.isInitializationProviderAvailable ||
                !result.isProcessLifecycleSupported ||
                !processLifecycleActive
            // Example: provider available and supported but registration returned false gives
            // reason "process lifecycle init failed"; a missing provider or unsupported lifecycle
            // gives "precheck fallback".
            if (shouldUseActivityCountingFallback) {
                val reason = when {
                    result.isInitializationProviderAvailable && result.isProcessLifecycleSupported -> "process lifecycle init failed"
                    else -> "precheck fallback"
                }
                registerActivityCountingObserver(activeActivity, reason)
            } else if (processLifecycleActive) {
                removeActivityCountingObserver()
            }
        }
    }

    /**
     * Returns true at once if already active; any exception from the registrar is logged and
     * turned into false.
     */
    fun registerProcessLifecycleOwner(): Boolean {
        // Already active; nothing to register.
        if (processLifecycleActive) return true

        val success =
            try {
                LifecycleObserverRegistrar.registerSessionRepository(activityState)
            } catch (e: Exception) {
                logVerbose(Verbose.LogLevel.ERROR) {
                    "[INIT_PATH] ProcessLifecycleOwner initialization threw exception ${e}"
                }
                logVerbose(Verbose.LogLevel.WARNING) {
                    "ProcessLifecycleOwner initialization failed, activity counting observer will handle all background detection: ${e.message}"
                }
                false
            }

        if (success) {
            logVerbose(Verbose.LogLevel.DEBUG) { "✓ ProcessLifecycleOwner registered for background detection" }
        }
        return success
    }

    fun registerActivityCountingObserver(activeActivity: Activity?, source: String) {
        // Only one holder is ever registered; later calls do nothing until
        // removeActivityCountingObserver clears the field.
        if (activityCountingObserver != null) return

        if (activeActivity != null) {
            // Seed the started-activity count from every activity known to be alive.
            val uniqueStartedActivities = linkedSetOf<Activity>().apply {
                add(activeActivity)
                (FileUtils.currentContext() as? Activity)?.let { add(it) }
                activityState.activityRef?.get()?.let { add(it) }
                activityState.pendingEvents.mapNotNullTo(this) { it.get() }
            }
            // The linked set drops an activity seen through several sources. Example: the active
            // activity is also the current context and one other pending activity is alive, so the
            // size is 2 and the counter is raised to 2 if lower; it is never lowered here.
            val bootstrapCount = maxOf(1, uniqueStartedActivities.size)
            val counter = ForegroundTrackerRegistry.counter
            if (counter.get() < bootstrapCount) {
                ForegroundTrackerRegistry.started = true
                counter.set(bootstrapCount)
                logVerbose(Verbose.LogLevel.DEBUG) {
                    "ForegroundStateTracker bootstrapped with started activity count=$bootstrapCount"
                }
            }
        } else if (!ForegroundTrackerRegistry.started) {
            // A live activity while the tracker has not started leaves the foreground state unknown.
            val hasLiveActivity = (FileUtils.currentContext() as? Activity) != null ||
                activityState.activityRef?.get() != null ||
                activityState.pendingEvents.any { it.get() != null }

            // Reached only with no activity and an unstarted tracker; a live activity defers
            // registration to a later call, while no live activity lets it register now.
            if (hasLiveActivity) {
                logVerbose(Verbose.LogLevel.DEBUG) {
                    "Deferring ActivityCountingBackgroundObserver registration until foreground state is known ($source)"
                }
                return
            }
        }

        logVerbose(Verbose.LogLevel.DEBUG) {
            "[INIT_PATH] Registering ActivityCountingBackgroundObserver as PRIMARY background detection mechanism ($source)"
        }
        logVerbose(Verbose.LogLevel.INFO) {
            "Registering ActivityCountingBackgroundObserver for background detection ($source)"
        }
        val holder = ActivityCounterHolder(
            sessionRepository = activityState,
        )
        // The holder stays in the shared listener list until removeActivityCountingObserver
        // removes it.
        ForegroundTrackerRegistry.listeners.add(holder)
        logVerbose(Verbose.LogLevel.DEBUG) { ")" }
        activityCountingObserver = holder
        logVerbose(Verbose.LogLevel.DEBUG) { "✓ ActivityCountingBackgroundObserver registered as startup fallback" }
    }

    fun removeActivityCountingObserver() {
        activityCountingObserver?.let {
            ForegroundTrackerRegistry.listeners.remove(it)
            logVerbose(Verbose.LogLevel.DEBUG) { ")" }
            activityCountingObserver = null
            logVerbose(Verbose.LogLevel.DEBUG) { "✓ ActivityCountingBackgroundObserver removed (process lifecycle active)" }
        }
    }

    companion object {
        /**
         * Logged at INFO level when the precheck reports that the initialization provider is
         * unavailable.
         */
        private const val LIFECYCLE_SETUP_ERROR_MSG =
            "androidx.lifecycle.ProcessLifecycleInitializer not found, attempting direct initialization.\n" +
                "For improved app lifecycle detection, Please ensure that you have:\n" +
                "<provider\n" +
                "    android:name=\"androidx.startup.InitializationProvider\"\n" +
                "    android:authorities=\"\${applicationId}.androidx-startup\"\n" +
                "    tools:node=\"merge\" >\n" +
                "    <meta-data\n" +
                "        android:name=\"androidx.lifecycle.ProcessLifecycleInitializer\"\n" +
                "        android:value=\"androidx.startup\"/>\n" +
                "</provider>\n" +
                "under InitializationProvider in your AndroidManifest.xml"

        /**
         * Exposed as a static method for Java callers; a failure while attaching detectors is
         * logged and not rethrown.
         */
        @JvmStatic
        fun initGestureDetectors(activity: Activity) {
            try {
                ServiceContainer.instance.gestureDetectors.attach(activity)
                logVerbose(Verbose.LogLevel.DEBUG) { "Gesture detectors initialized for ${activity.javaClass.simpleName}" }
            } catch (e: Exception) {
                logVerbose(Verbose.LogLevel.WARNING) { "Failed to initialize gesture detectors: ${e.message}" }
            }
        }
    }
}

// Logs through Verbose only when verbose debug output is enabled; the message is built lazily.
private inline fun logVerbose(level: Verbose.LogLevel, message: () -> String) {
    val tag = Verbose.LogTag.DEFAULT
    // Both flags must be set; otherwise the message lambda is never evaluated. An exception while
    // building or logging the message is printed and not propagated.
    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
        try {
            Verbose.logInternal(message(), level, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
