/*
 * Receives Android activity lifecycle callbacks and, depending on kind, plays one of three roles
 * that share the untyped state field. With kind 0 it remembers the activity that is currently
 * resumed. With kind 1 it pauses, resumes and finally releases a MediaPlayer kept in slot 0 of an
 * array, following a LoginAuthActivity. With any other kind, state must be a UXCamContentProvider:
 * create and start stamp a startup time once, and the first resume while TrackingState is enabled
 * finishes deferred startup and records time-to-start.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.media.MediaPlayer
import android.os.Bundle
import app.session5.ServiceContainer
import app.session5.TrackingState
import app.session5.WindowFocusListener
import task.PostAction
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.uxcam.UXCamContentProvider
import com.uxcam.screenaction.log.Verbose

/**
 * kind is fixed and picks the branch in every callback. state must match it, or the casts below
 * throw ClassCastException: an Activity or null for 0, an Array<MediaPlayer?> for 1, and a
 * UXCamContentProvider otherwise.
 */
class ActivityLifecycleTracker(instance: Any?, kind: Int) : Application.ActivityLifecycleCallbacks {

    constructor() : this(null, 0)

    @JvmField
    val kind: Int = kind

    @JvmField
    var state: Any? = instance

    companion object {
        @Volatile
        @JvmField
        var instance: ActivityLifecycleTracker? = null

        /**
         * Lazily creates one shared tracker with kind 0 and null state. The second null check
         * inside the lock stops two threads that both saw null from each creating one.
         */
        @JvmStatic
        fun getInstance(): ActivityLifecycleTracker? {
            if (ActivityLifecycleTracker.instance == null) {
                synchronized(ActivityLifecycleTracker::class.java) {
                    if (ActivityLifecycleTracker.instance == null) {
                        ActivityLifecycleTracker.instance = ActivityLifecycleTracker()
                    }
                }
            }
            return ActivityLifecycleTracker.instance
        }
    }

    override public fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        when (kind) {
            0, 1 -> {}
            else -> {
                (state as UXCamContentProvider).initializeCoreModuleOnFirstActivity()
                val tracker = TrackingState.getInstance()
                // Whichever of onActivityCreated or onActivityStarted runs first sets startTime,
                // and later activities keep it. The elapsed time in onActivityResumed therefore
                // counts from the earliest one.
                if (tracker.startTime == 0L) {
                    tracker.startTime = System.currentTimeMillis()
                }
            }
        }
    }

    private fun onCreatedInternal(activity: Activity, bundle: Bundle) {}

    override public fun onActivityDestroyed(activity: Activity) {
        when (kind) {
            0 -> {}
            1 -> {
                // The slot is nulled after release, so a later pause or resume skips the player.
                // Unregistering ends all callbacks to this tracker, even when the slot was already
                // empty.
                if (activity is LoginAuthActivity) {
                    val mediaPlayerArr = state as Array<MediaPlayer?>
                    val player = mediaPlayerArr[0]
                    if (player != null) {
                        if (player.isPlaying) {
                            mediaPlayerArr[0]!!.stop()
                        }
                        mediaPlayerArr[0]!!.release()
                        mediaPlayerArr[0] = null
                    }
                    activity.application.unregisterActivityLifecycleCallbacks(this)
                }
            }
            else -> {}
        }
    }

    private fun onDestroyedInternal(activity: Activity) {}

    override public fun onActivityPaused(activity: Activity) {
        when (kind) {
            0 -> {
                // Identity check, so state is cleared only for the activity last resumed. For
                // example, with state A, pausing A gives null, and resuming B then stores B.
                if ((state as Activity?) === activity) {
                    state = null
                }
            }
            1 -> {
                if (activity is LoginAuthActivity) {
                    val mediaPlayerArr = state as Array<MediaPlayer?>
                    val player = mediaPlayerArr[0]
                    if (player != null && player.isPlaying) {
                        mediaPlayerArr[0]!!.pause()
                    }
                }
            }
            else -> {}
        }
    }

    private fun onPausedInternal(activity: Activity) {}

    override public fun onActivityResumed(activity: Activity) {
        when (kind) {
            0 -> state = activity
            1 -> {
                if (activity is LoginAuthActivity) {
                    val mediaPlayerArr = state as Array<MediaPlayer?>
                    val player = mediaPlayerArr[0]
                    // Restarts a player that is present but not playing; a released slot is null
                    // and is skipped.
                    if (player != null && !player.isPlaying) {
                        mediaPlayerArr[0]!!.start()
                    }
                }
            }
            else -> {
                // Deferred startup is retried on each resume until it is marked complete. The flag
                // is set only when background detection is already not pending on entry, so the
                // resume after one that resolves the precheck is the one that sets it.
                if (UXCamContentProvider.coreModuleInitialized && !UXCamContentProvider.deferredStartupComplete) {
                    // runCatching catches any Throwable from the lookup or the precheck, so a
                    // failure never leaves the callback. It is logged as a warning only when both
                    // verbose and debug logging are on.
                    val tryOnStartupPrecheckResult = runCatching {
                        val startup = ServiceContainer.instanceHolder.getInstance().getDeferredStartup()
                        if (startup.isBackgroundDetectionPending()) {
                            startup.startupPrecheck.initialize(activity.applicationContext)
                            if (startup.isBackgroundDetectionPending()) {
                                startup.onPrecheckResolved(activity)
                            }
                        } else {
                            UXCamContentProvider.deferredStartupComplete = true
                        }
                    }
                    val throwable = tryOnStartupPrecheckResult.exceptionOrNull()
                    if (throwable != null) {
                        val tag = Verbose.LogTag.DEFAULT
                        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            try {
                                Verbose.Companion.logInternal(
                                    "UXCamContentProvider Failed to complete deferred startup: " + throwable.message,
                                    Verbose.LogLevel.WARNING,
                                    tag
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                val tracker = TrackingState.getInstance()
                // Metrics are taken on the first resume after enabled is set; clearing it at the
                // end stops later resumes from overwriting them.
                if (tracker.enabled) {
                    val focusListener = WindowFocusListener(tracker, activity)
                    activity.window.decorView.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
                    // The listener only hears focus changes, so a window that already has focus is
                    // reported once by hand.
                    if (activity.window.decorView.hasFocus()) {
                        focusListener.onWindowFocusChanged(true)
                    }
                    activity.window.decorView.post(PostAction(tracker, 6))
                    val elapsed: Long = System.currentTimeMillis() - tracker.startTime
                    // A non-positive difference, for example after the clock moves back, is stored
                    // as 0. For example, startTime 1000 and a current time of 1750 give 750 ms.
                    val startupDuration: Long = if (elapsed <= 0L) 0L else elapsed
                    val stats = tracker.stats
                    stats.timeToStart = startupDuration
                    // The start is recorded as cold when tracker.active is set and as warm
                    // otherwise.
                    stats.startType = (if (tracker.active) "cold" else "warm")
                    tracker.enabled = false
                }
            }
        }
    }

    private fun onResumedInternal(activity: Activity) {}

    override public fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    private fun onSavedInternal(activity: Activity, bundle: Bundle) {}

    override public fun onActivityStarted(activity: Activity) {
        when (kind) {
            0, 1 -> {}
            else -> {
                val tracker = TrackingState.getInstance()
                if (tracker.startTime == 0L) {
                    tracker.startTime = System.currentTimeMillis()
                }
            }
        }
    }

    private fun onStartedInternal(activity: Activity) {}

    override public fun onActivityStopped(activity: Activity) {
    }

    private fun onStoppedInternal(activity: Activity) {}
}
