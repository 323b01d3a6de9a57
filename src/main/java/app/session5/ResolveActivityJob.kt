/*
 * Finds an activity to start a session with, and either starts the session with it or hands
 * delivery to another manager. Candidates are tried in order: the passed activity, the current
 * context, the newest live entry of the activity stack, then the last activity. If none is found
 * and a starter is present, the starter's own chain is tried when it has started; otherwise the
 * callback waits in ActivityWaiter. A found activity sets enabledRef to true and stores the result
 * of startWithActivity in startedRef.
 */
package app.session5

import android.app.Activity
import appcontext.ContextProvider
import com.uxcam.screenaction.log.Verbose
import kotlin.jvm.internal.Ref

class ResolveActivityJob(
  private val owner: SessionManager,
  private val activity: Activity?,
  private val enabledRef: Ref.BooleanRef,
  private val startedRef: Ref.BooleanRef,
  private val callback: SessionContext
) {

  suspend fun run() {
    // Set before resolution begins, so the flag is already true even when no activity is found.
    owner.sessionState.started.set(true)
    var resolved: Activity? = activity
    if (resolved != null) {
      val tag = Verbose.LogTag.DEFAULT
      if (Verbose.verboseEnabled && Verbose.debugEnabled) {
        try {
          Verbose.logInternal(
            "Using manual activity: " + resolved.javaClass.simpleName,
            Verbose.LogLevel.DEBUG, tag
          )
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    } else {
      resolved = ContextProvider.currentContext() as? Activity
      if (resolved == null) {
        // Most recent activity on the stack that is still alive
        resolved = owner.sessionState.activityStack.asReversed().firstOrNull { it.get() != null }?.get()
        if (resolved != null) {
          val tag = Verbose.LogTag.DEFAULT
          if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
              Verbose.logInternal(
                "Using activity from stack: " + resolved.javaClass.simpleName,
                Verbose.LogLevel.DEBUG, tag
              )
            } catch (e: Exception) {
              e.printStackTrace()
            }
          }
        }
      } else {
        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
          try {
            Verbose.logInternal(
              "Using current context activity: " + resolved.javaClass.simpleName,
              Verbose.LogLevel.DEBUG, tag
            )
          } catch (e: Exception) {
            e.printStackTrace()
          }
        }
      }
    }
    if (resolved == null) {
      // Only consulted when the explicit activity, the context and the stack all yielded nothing.
      resolved = owner.sessionState.lastActivity?.get()
    }
    if (resolved == null) {
      val starter = owner.sessionState.starter
      if (starter != null) {
        val onActivity: (Activity) -> Unit = { found -> owner.onActivityFound(callback, found) }
        // The lookup on an unstarted starter is skipped entirely, and the callback is queued
        // instead.
        if (starter.sessionState.started.get()) {
          var current = ContextProvider.currentContext() as? Activity
          if (current == null) {
            current = starter.sessionState.activityStack.asReversed().firstOrNull { it.get() != null }?.get()
          }
          if (current == null) {
            current = starter.sessionState.lastActivity?.get()
          }
          if (current != null) {
            onActivity(current)
            // Recorded only after the callback has run with an activity found on the starter's
            // side.
            starter.sessionState.activityDelivered = true
          } else {
            // Deliver once an activity becomes available
            ActivityWaiter.pendingCallback = onActivity
          }
        } else {
          ActivityWaiter.pendingCallback = onActivity
        }
      }
    } else {
      enabledRef.element = true
      startedRef.element = owner.startWithActivity(callback, resolved)
    }
  }
}
