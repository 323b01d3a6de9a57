/*
 * Tracks which screen is being recorded using two atomic snapshots. currentContext is what callers
 * read, and a transition start replaces it with a placeholder whose stableFromNs is null.
 * latestContext holds the last settled screen and only moves on completion, on reset, or on the
 * first fill by getOrCreateContext. A start followed by a complete turns the placeholder into a
 * settled context whose overlay entries come from the activity's collected views. close clears
 * only currentContext, so getOrCreateContext then builds an "unknown" screen while latestContext
 * keeps the last settled one.
 */
package app.session5

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import androidx.fragment.app.i0_2
import androidx.fragment.app.v_2
import com.uxcam.screenaction.log.Verbose
import app.session4.FragmentStateSaver
import ec.DrawableViewEntry
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class ScreenTransitionTracker(
    screenTagManager: FragmentStateSaver,
    private val sessionRepository: SessionManager2
) : Closeable {

    /**
     * The session store is looked up from ServiceContainer on every call, at the moment a context
     * id is needed, not once at construction.
     */
    private val factLogProvider = { ServiceContainer.getInstance().getSessionStore() }

    companion object {
        /**
         * Resolve a human-readable screen name from a [DrawableViewEntry].
         * Priority: fragment tag → contentDescription → accessibilityPaneTitle → view class simpleName.
         */
        internal fun resolveScreenName(entry: DrawableViewEntry): String? {
            // Each lookup below is tried in turn, and the first one that returns a value ends the
            // search.
            val view = entry.view

            // Priority 1: fragment tag
            try {
                // Any throwable from reading this tag is swallowed, so a failure here falls
                // through to contentDescription.
                val tag = view.getTag(android.R.id.content)
                if (tag is v_2) {
                    // When the tagged object has no tag of its own, its class simple name is used,
                    // so this branch never returns null.
                    return tag.tag ?: tag.javaClass.simpleName
                }
            } catch (_: Throwable) {}

            // Priority 2: contentDescription
            val desc = view.contentDescription
            if (!desc.isNullOrBlank()) return desc.toString()

            // Priority 3: accessibilityPaneTitle (API 28+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pane = view.accessibilityPaneTitle
                if (!pane.isNullOrBlank()) return pane.toString()
            }

            // Priority 4: view class simpleName
            val className = view.javaClass.simpleName
            // A plain View with no tag, description or pane title yields null, while a subclass
            // such as FrameLayout returns "FrameLayout".
            if (className.isNotBlank() && className != "View") return className

            return null
        }
    }

    /**
     * This is the context callers read through getOrCreateContext; during a transition it holds
     * the placeholder built by onScreenTransitionStart.
     */
    private val currentContext = AtomicReference<ScreenContext?>()
    /**
     * A transition start leaves this untouched, so it keeps showing the previous screen until the
     * transition completes.
     */
    private val latestContext = AtomicReference<ScreenContext?>()

    // Monotonic timestamp of the current transition (-1 = no active transition)
    private val lastTransitionNs = AtomicLong(-1L)

    /**
     * This stores a placeholder context with no views, stableFromNs null and changeAnnounced false.
     * latestContext still holds the last completed screen.
     */
    fun onScreenTransitionStart(fromScreen: String?, toScreen: String, contextId: Long) {
        // Uses the elapsed-realtime clock so validFromNs lines up with the other nanosecond stamps
        // here, while changeTime uses wall-clock milliseconds.
        val timestampNs = SystemClock.elapsedRealtimeNanos()

        // Falls back to epoch 0 while no SessionLifecycleManager instance exists.
        val epoch = SessionLifecycleManager.instance?.epoch?.get() ?: 0L
        val context = ScreenContext(
            contextId = contextId,
            primaryScreen = ScreenInfo(
                name = toScreen,
                activityHash = 0,
                isUserTagged = false,
                isFragment = false,
                isReactNative = false,
                isFlutter = false,
                changeSource = ScreenChangeSource.AUTO,
                changeTime = System.currentTimeMillis(),
                changeAnnounced = false
            ),
            overlayScreens = emptyList(),
            validFromNs = timestampNs,
            stableFromNs = null,
            sessionEpoch = epoch
        )

        currentContext.set(context)
        // Marks a transition as in progress; onScreenTransitionComplete, resetContext and close
        // each put it back to -1.
        lastTransitionNs.set(timestampNs)

        val tag = Verbose.LogTag.DEFAULT
        // Logging needs both verbose and debug flags, and an exception while logging is only
        // printed, so it cannot stop the transition.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[VIDEO_SCREEN_CHANGE] Screen transition starting: $fromScreen \u2192 $toScreen, contextId=$contextId, timestampNs=$timestampNs, state=TRANSITIONING",
                    Verbose.LogLevel.DEBUG,
                    tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun onScreenTransitionComplete(
        event: ScreenEvent,
        activity: Activity,
        contextId: Long
    ) {
        // One reading serves as both validFromNs and stableFromNs, so a completed context is
        // stable from the moment it becomes valid.
        val timestampNs = SystemClock.elapsedRealtimeNanos()

        // Clear transition state
        lastTransitionNs.set(-1L)

        val screenInfo = ScreenInfo(
            name = event.name,
            activityHash = System.identityHashCode(activity),
            isUserTagged = event.isUserTagged,
            isFragment = event.isFragment,
            isReactNative = false,
            isFlutter = false,
            changeSource = when {
                // A user-tagged fragment event is reported as MANUAL, because the first matching
                // branch wins.
                event.isUserTagged -> ScreenChangeSource.MANUAL
                event.isFragment -> ScreenChangeSource.AUTO_FRAGMENT
                else -> ScreenChangeSource.AUTO
            },
            changeTime = System.currentTimeMillis(),
            changeAnnounced = true
        )

        // Collect view entries from the activity
        val viewEntries = try {
            // Any throwable while fetching the tracker or collecting views leaves the overlay list
            // empty instead of aborting the completion.
            val viewTracker = ServiceContainer.instanceHolder.getInstance().getViewTracker()
            // Views are collected only while sessionRepository.activityData is non-null; otherwise
            // there are no overlays.
            if (sessionRepository.activityData != null) {
                // Uses 1080 if display metrics cannot be read; the width is passed straight to
                // collectViews.
                val widthPx = try { activity.resources.displayMetrics.widthPixels } catch (_: Throwable) { 1080 }
                val allEntries = viewTracker.collectViews(activity, widthPx)
                // Keep only sub-window entries (type >= 1000)
                allEntries.filter { entry ->
                    entry.layoutParams.type >= 1000 || entry.layoutParams.type == 1002
                }.mapNotNull { entry ->
                    val name = resolveScreenName(entry) ?: return@mapNotNull null
                    // Entries for which resolveScreenName returns null are dropped, so
                    // overlayScreens can be shorter than the filtered entry list.
                    ScreenInfo(
                        name = name,
                        activityHash = System.identityHashCode(activity),
                        isUserTagged = false,
                        isFragment = try { entry.view.getTag(android.R.id.content) is i0_2 } catch (_: Throwable) { false },
                        isReactNative = entry.layoutParams.type in 1000..1003,
                        isFlutter = try {
                            // The flag is set when the fully qualified class name contains
                            // "compose" in any letter case.
                            val className = entry.view.javaClass.name
                            className.contains("compose", ignoreCase = true) ||
                            className.contains("ComposeView")
                        } catch (_: Throwable) { false },
                        changeSource = ScreenChangeSource.AUTO,
                        changeTime = System.currentTimeMillis(),
                        changeAnnounced = true
                    )
                }
            } else emptyList()
        } catch (_: Throwable) { emptyList() }

        val epoch = SessionLifecycleManager.instance?.epoch?.get() ?: 0L
        val context = ScreenContext(
            contextId = contextId,
            primaryScreen = screenInfo,
            overlayScreens = viewEntries,
            validFromNs = timestampNs,
            stableFromNs = timestampNs,
            sessionEpoch = epoch
        )

        // Both snapshots are set here, which ends the window in which latestContext still showed
        // the previous screen.
        currentContext.set(context)
        latestContext.set(context)

        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[VIDEO_SCREEN_CHANGE] Screen transition completed: screen=${event.name}, contextId=$contextId, timestampNs=$timestampNs, validFromNs=$timestampNs, stableFromNs=$timestampNs, state=STABLE",
                    Verbose.LogLevel.DEBUG,
                    tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getOrCreateContext(): ScreenContext {
        // An existing context, placeholder or settled, is returned unchanged.
        currentContext.get()?.let { return it }

        // No context yet: build one for an unknown screen
        val epoch = SessionLifecycleManager.instance?.epoch?.get() ?: 0L
        val timestampNs = SystemClock.elapsedRealtimeNanos()
        // The id is the session store's current session start, so an unknown screen is tied to the
        // running session.
        val context = ScreenContext(
            contextId = factLogProvider().currentSessionStart(),
            primaryScreen = ScreenInfo(
                name = "unknown",
                activityHash = 0,
                isUserTagged = false,
                isFragment = false,
                isReactNative = false,
                isFlutter = false,
                changeSource = ScreenChangeSource.AUTO,
                changeTime = System.currentTimeMillis(),
                changeAnnounced = true
            ),
            overlayScreens = emptyList(),
            validFromNs = timestampNs,
            stableFromNs = timestampNs,
            sessionEpoch = epoch
        )

        // If another thread installs a context first, the CAS fails and that thread's context is
        // returned, so concurrent callers share one instance. If close clears it again before the
        // get, the loop retries the CAS.
        while (!currentContext.compareAndSet(null, context)) {
            currentContext.get()?.let { return it }
        }
        // latestContext is filled only if it is still empty, so an earlier settled screen is not
        // replaced by "unknown".
        latestContext.compareAndSet(null, context)
        return context
    }

    /**
     * Unlike the other builders, this takes its epoch from newSessionStartTime rather than
     * SessionLifecycleManager. It also resets both snapshots and the transition marker one after
     * another.
     */
    fun resetContext(newSessionStartTime: Long) {
        val timestampNs = SystemClock.elapsedRealtimeNanos()
        val context = ScreenContext(
            contextId = factLogProvider().currentSessionStart(),
            primaryScreen = ScreenInfo(
                name = "unknown",
                activityHash = 0,
                isUserTagged = false,
                isFragment = false,
                isReactNative = false,
                isFlutter = false,
                changeSource = ScreenChangeSource.AUTO,
                changeTime = System.currentTimeMillis(),
                changeAnnounced = true
            ),
            overlayScreens = emptyList(),
            validFromNs = timestampNs,
            stableFromNs = timestampNs,
            sessionEpoch = newSessionStartTime
        )

        currentContext.set(context)
        latestContext.set(context)
        lastTransitionNs.set(-1L)
    }

    /**
     * latestContext is kept, so the last settled screen survives close, and the next
     * getOrCreateContext call builds a fresh unknown context.
     */
    override fun close() {
        currentContext.set(null)
        lastTransitionNs.set(-1L)
    }
}
