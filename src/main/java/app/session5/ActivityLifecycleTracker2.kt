/*
 * Forwards activity lifecycle events to shared tracking services. On create it stores the
 * activity, weakly held, and the app context in FileUtils, and attaches one shared
 * fragment-callback object to each new FragmentActivity's fragment manager. On post-resume it adds
 * the activity's identity to the focus tracker and triggers screen tagging; on stop it removes
 * that identity again. Pause clears pending-event references to the activity, and destroy releases
 * the current screenshot capturer. Several callbacks catch their own errors and either print them
 * or, with verbose debug logging on, log them.
 */
package app.session5

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import callbacks.FragmentLifecycleTracker
import com.uxcam.screenaction.log.Verbose
import app.fragments.FragmentWatcher
import screenshot.ScreenshotModule
import util.FileUtils
import java.lang.ref.WeakReference

class ActivityLifecycleTracker2(
    val sessionRepository: SessionManager2,
    val fragmentUtils: FragmentWatcher,
    val screenCoordinator: JsonPayloadBuilder,
) : Application.ActivityLifecycleCallbacks {

    /**
     * Reads both singletons at construction, so any lazy creation happens here rather than inside
     * a lifecycle callback.
     */
    init {
        ServiceContainer.instance
        TrackingState.getInstance()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // A weak reference lets the activity be garbage-collected after it is destroyed, even
        // though FileUtils still points at it.
        FileUtils.currentActivity = WeakReference(activity)
        FileUtils.applicationContext = activity.applicationContext
        try {
            if (activity is FragmentActivity) {
                val supportFragmentManager = activity.supportFragmentManager
                // Each fragment manager gets the shared fragment callbacks only once.
                if (fragmentUtils.attachedManagers.add(supportFragmentManager)) {
                    val container = ServiceContainer.instance
                    // The single FragmentLifecycleTracker is created lazily on first use, built on
                    // the container's screen tracker, and then reused by every fragment manager.
                    if (container.fragmentCallbacks == null) {
                        container.fragmentCallbacks = FragmentLifecycleTracker(container.screenTracker())
                    }
                    val callbacks = container.fragmentCallbacks!!
                    // Passing false means only fragments directly in this manager are reported,
                    // not their child fragments.
                    supportFragmentManager.registerFragmentLifecycleCallbacks(callbacks, false)
                    FragmentWatcher.attach(supportFragmentManager)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        try {
            // This removes the identity-hash key that onActivityPostResumed adds, so the set holds
            // only activities between post-resume and stop.
            ServiceContainer.instance.uploadScheduler.focusTracker.resumedActivityIds.remove(System.identityHashCode(activity))
        } catch (e: Exception) {
            if (Verbose.verboseEnabled) {
                if (Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("Error in coordinator.onActivityStopped: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        try {
            // The current capturer may be null, and any failure while releasing it is ignored.
            ScreenshotModule.instance.currentCapturer()?.release()
        } catch (e: Exception) {
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // The resume is handled first, and only then is the activity handed to any waiting start.
        AppComponents.handleResumed(this, activity)
        // A start that found no activity waits for this one.
        ActivityWaiter.deliver(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            screenCoordinator.pauseListener?.resetForActivity(activity)
        } catch (e: Throwable) {
        }
        // Drop references to this activity and to already collected ones
        val iterator = sessionRepository.pendingEvents.iterator()
        while (iterator.hasNext()) {
            val ref = iterator.next()
            // Each weak reference is removed when its activity has been collected or when it is
            // the activity now pausing.
            if (ref.get() == null || ref.get() == activity) iterator.remove()
        }
    }

    override fun onActivityPostResumed(activity: Activity) {
        try {
            val coordinator = ServiceContainer.getInstance().getScreenTaggingCoordinator()
            val registry = coordinator.focusTracker
            registry.resumedActivityIds.add(System.identityHashCode(activity))
            registry.focusedActivityRef = WeakReference(activity)
            registry.updateFocus(activity, false)
            // Deferred tags are drained here only if the activity already has window focus.
            if (ScreenTaggingCoordinator.hasActivityWindowFocus(activity)) {
                coordinator.drainFocusDeferredTags(activity)
            }
            // The auto-tag is triggered on every post-resume, whether or not deferred tags were
            // drained.
            coordinator.triggerAutoTag(activity, TagSource.LIFECYCLE)
        } catch (e: Exception) {
            if (Verbose.verboseEnabled) {
                if (Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("Error in coordinator.onActivityPostResumed: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }
}
