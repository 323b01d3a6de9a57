/*
 * Tracks how many activities sit between start and stop using the shared atomic counter in
 * ForegroundTrackerRegistry, and turns the counter's edges into app-wide events. A start that
 * lifts the count to 1 calls onForeground("ActivityCounting") on every registered listener, and a
 * stop that brings it to 0 calls onBackground. Starts and stops in between only log the new count.
 * Every log call and every listener call has its own try block, so a throwing listener or logger
 * never ends the callback or skips the remaining listeners. The counter only moves once this class
 * is registered as the application's activity lifecycle callbacks.
 */
package app.session5

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.uxcam.screenaction.log.Verbose

class ActivityLifecycleCounter : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    /**
     * Both onActivityStarted and onActivityStopped set started to true, so the flag records that a
     * callback has arrived, not that the app is in the foreground.
     */
    override fun onActivityStarted(activity: Activity) {
        ForegroundTrackerRegistry.started = true
        val count = ForegroundTrackerRegistry.counter.incrementAndGet()

        // Only the 0→1 edge notifies listeners: with activities A and B, A starting gives 1 and
        // foreground fires, then B starting gives 2 and only logs.
        if (count == 1) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal(")", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            for (holder in ForegroundTrackerRegistry.listeners) {
                try {
                    holder.observer.onForeground("ActivityCounting")
                } catch (e: Exception) {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.Companion.logInternal("Error notifying listener of foreground state: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }
                    }
                }
            }
        } else {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal("Activity started (activity count: $count)", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        ForegroundTrackerRegistry.started = true

        // A stop with no matching start takes the counter to -1; coerceAtLeast turns that into 0,
        // so background listeners fire and the next line resets the stored value to 0.
        val count = ForegroundTrackerRegistry.counter.decrementAndGet().coerceAtLeast(0)
        if (count == 0) {
            ForegroundTrackerRegistry.counter.set(0)
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal(")", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            for (holder in ForegroundTrackerRegistry.listeners) {
                try {
                    holder.observer.onBackground("ActivityCounting")
                } catch (e: Exception) {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.Companion.logInternal("Error notifying listener of background state: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }
                    }
                }
            }
        } else {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal("Activity stopped (activity count: $count)", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
