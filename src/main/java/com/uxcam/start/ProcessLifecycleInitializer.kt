/*
 * Attaches a SessionLifecycleObserver to the process-wide lifecycle. Lifecycle observers must be
 * added on the main thread, so the work splits in two. On the main thread, registration happens at
 * once and the lifecycle state is checked afterwards. On any other thread, a PostAction is queued
 * to the main looper and the method returns before registration has happened. Failures on either
 * path are logged and then rethrown to the caller. The logging helpers print only when both the
 * verbose and debug flags are on, and they swallow logger exceptions so that logging cannot abort
 * registration.
 */
package com.uxcam.start

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.uxcam.screenaction.log.Verbose
import app.session5.SessionManager2
import observer.SessionLifecycleObserver
import task.PostAction

object ProcessLifecycleInitializer {

    @JvmStatic
    fun registerObserver(sessionRepository: SessionManager2) {
        val currentThread = Thread.currentThread().name
        // A thread with no Looper gets null here, so it counts as not being the main thread.
        val isMainThread = Looper.myLooper() == Looper.getMainLooper()

        logDebug(
            "ProcessLifecycleInit [OBSERVER_REG] registerObserver() called from thread: $currentThread, " +
                "isMainThread: $isMainThread"
        )
        logDebug("Attempting to register AppInBackgroundObserver")

        // LifecycleRegistry.addObserver throws if called off the main thread, which is why the
        // other path posts to the main looper.
        if (isMainThread) {
            try {
                logDebug("ProcessLifecycleInit [OBSERVER_REG] On Main thread, registering observer synchronously")
                val processLifecycleOwner = ProcessLifecycleOwner.get()
                logDebug("ProcessLifecycleInit [OBSERVER_REG] Got ProcessLifecycleOwner: $processLifecycleOwner")

                val lifecycle = processLifecycleOwner.lifecycle
                logDebug("ProcessLifecycleInit[OBSERVER_REG] Got lifecycle: $lifecycle, current state: ${lifecycle.currentState}")

                val observer = SessionLifecycleObserver(sessionRepository)
                logDebug("ProcessLifecycleInit [OBSERVER_REG] Created observer: $observer")

                // addObserver immediately moves the new observer up to the lifecycle's current
                // state, so events it has missed are still delivered.
                lifecycle.addObserver(observer)
                logDebug("ProcessLifecycleInit [OBSERVER_REG] ✓ Observer registered successfully (synchronous)")

                logDebug("AppInBackgroundObserver registered successfully")

                // Log final state for verification
                val finalState = lifecycle.currentState
                // Only INITIALIZED counts as a problem; CREATED, STARTED or RESUMED all take the
                // healthy branch.
                if (finalState == Lifecycle.State.INITIALIZED) {
                    // This warning is logged whenever verbose logging is on, even without debug.
                    if (Verbose.verboseEnabled) {
                        try {
                            Verbose.logInternal(
                                "ProcessLifecycleInit[OBSERVER_REG] \u26a0\ufe0f WARNING: ProcessLifecycleOwner is in INITIALIZED state!\n" +
                                    "This means activities haven't triggered lifecycle transitions yet.\n" +
                                    "ProcessLifecycleOwner will NOT detect background transitions until state >= STARTED.\n" +
                                    "\n" +
                                    "Possible causes:\n" +
                                    "1. Observer registered before activities started (normal during early init)\n" +
                                    "2. Activities started before ProcessLifecycleOwner initialization (race condition)\n" +
                                    "3. ReportFragment not injected into activities\n" +
                                    "\n" +
                                    "Impact: ProcessLifecycleOwner.onStop() will NOT be called when app backgrounds.\n" +
                                    "Solution: ActivityCountingBackgroundObserver should be used as primary mechanism.",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.DEFAULT,
                            )
                        } catch (e: Exception) {
                            // A failure inside the logger is printed and dropped, so it never
                            // reaches the outer catch or stops registration.
                            e.printStackTrace()
                        }
                    }
                    // This goes through logWarning, which also needs debugEnabled, so with verbose
                    // alone only the longer message above appears.
                    logWarning("ProcessLifecycleOwner in INITIALIZED state - may not work for background detection")
                } else {
                    logDebug(
                        "ProcessLifecycleInit [OBSERVER_REG] ProcessLifecycleOwner state is $finalState (healthy)"
                    )
                    logDebug("ProcessLifecycleOwner state: $finalState")
                }
            } catch (e: Exception) {
                logError("ProcessLifecycleInit[OBSERVER_REG] ✗ Failed to register observer synchronously $e)")
                logError("Failed to register AppInBackgroundObserver: ${e.message}")
                // Rethrown after logging, so the caller still sees the failure.
                throw e
            }
        } else {
            logDebug("ProcessLifecycleInit[OBSERVER_REG] Not on Main thread, posting registration to Main handler")
            try {
                // Runs the registration on the main thread.
                Handler(Looper.getMainLooper()).post(
                    PostAction(
                        sessionRepository,
                        8
                    )
                )
                // This runs as soon as the action is queued; the observer is only registered
                // later, when the main thread runs PostAction.
                logDebug("ProcessLifecycleInit [OBSERVER_REG] Registration posted to Main handler successfully")
            } catch (e: Exception) {
                logError("ProcessLifecycleInit [OBSERVER_REG] ✗ Failed to post registration to Main handler $e")
                logError("Failed to post observer registration: ${e.message}")
                throw e
            }
        }
    }

}

/**
 * Logs at DEBUG only when both verboseEnabled and debugEnabled are set, and drops any exception
 * the logger throws.
 */
private fun logDebug(message: String) {
    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
        try {
            Verbose.logInternal(message, Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * Same gating and exception handling as logDebug, at WARNING level.
 */
private fun logWarning(message: String) {
    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
        try {
            Verbose.logInternal(message, Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * Same gating and exception handling as logDebug, at ERROR level; callers still rethrow their own
 * exception afterwards.
 */
private fun logError(message: String) {
    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
        try {
            Verbose.logInternal(message, Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
