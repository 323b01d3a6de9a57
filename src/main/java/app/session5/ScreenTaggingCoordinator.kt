package app.session5

import android.app.Activity
import android.os.Build
import android.os.SystemClock.elapsedRealtime
import yb.ApiFacadeDefaults
import com.uxcam.internal.DefaultInternalApiFacade
import focus.ScreenEnvironment
import platform.PlatformInfo
import app.session.Initializer
import app.session.SessionManager
import app.util.MediaWrapper
import java.lang.ref.WeakReference

/**
 * Coordinates screen tags. dispatchTag holds requests in preSessionBuffer until the session clock
 * starts, puts them in activitylessTags when no Activity is known, and otherwise hands them to
 * processTag. processTag checks eligibility, resolves the name, filters ignored and duplicate
 * names and passes the decision to tagProcessor. Tags that fail only for lack of window focus wait
 * in focusDeferredTags. startNewSession wipes per-session state and replays the pre-session
 * buffer. Both deques are read and written only under lock.
 */
class ScreenTaggingCoordinator(
    timelineProvider: TimelineProvider,
    sessionManager: SessionManager2,
    val logger: TelemetryEvent,
    val dataSource: MediaWrapper?,
    val timeProvider: (() -> Long)?,
    val onSessionReset: () -> Unit
) {
    /**
     * Set only by startNewSession. It is stamped into TagRequests built by dispatchTag,
     * drainFocusDeferredTags and processPreSessionTag, and into activityless tags as their epoch,
     * so processTag can compare it with the active session epoch.
     */
    var sessionStartTime: Long = 0L
    /**
     * Running session-relative time for tags replayed by processPreSessionTag. Each replayed tag
     * takes the current value and advances it by 1000, so three replayed tags get 0, 1000 and
     * 2000. It is reset to 0 on each new session.
     */
    var tagTimeOffset: Long = 0L
    val eventDispatcher = ServiceContainer.getInstance().getSessionStore()
    /**
     * Read on every dispatchTag. When it returns false the session clock has not started, and the
     * tag is buffered or rejected before any Activity lookup.
     */
    val sessionClockStartedProvider: () -> Boolean =
        { sessionManager.hasSessionStartTime() }
    /**
     * Used only while the clock has not started. True buffers the tag in preSessionBuffer; false
     * rejects it with SESSION_INACTIVE.
     */
    val preSessionBufferAllowedProvider: () -> Boolean =
        { sessionManager.isSessionInitialized() }
    /**
     * Stored on each buffered PendingTag, so startNewSession can replay only the tags whose id
     * matches through drainMatching.
     */
    val preSessionBufferSessionIdProvider: () -> String? =
        { sessionManager.sessionId }
    /**
     * Invoked first in startNewSession under lock. A false result with a non-null session id makes
     * startNewSession return without resetting anything.
     */
    val sessionClockStarter: (Long, String?) -> Boolean = { timestampMs, sessionId ->
        sessionManager.ensureSessionStartTime(timestampMs, sessionId)
    }

    val preSessionBuffer = MediaWrapper(29)
    val focusTracker = ScreenEnvironment(22)
    val screenStateStore = Initializer(10)
    /**
     * Another name for screenStateStore; both refer to the same object. It holds the per-activity
     * names, fragmentActivities and lastDecision.
     */
    val initializer: Initializer get() = screenStateStore
    val nameFilter = SessionHelper(0)
    val sessionGate = MediaWrapper(sessionManager, 26)
    val tagProcessor = SessionManager(timelineProvider, logger, dataSource, eventDispatcher)
    /**
     * Guards both deques, the pre-session check in dispatchTag and all of startNewSession.
     * startNewSession calls processTag while holding it; processTag can lock again for
     * NO_WINDOW_FOCUS, and Kotlin's synchronized is reentrant, so that nested locking does not
     * deadlock.
     */
    val lock = Any()
    /**
     * Tags for which no Activity could be resolved. bufferTag keeps one entry per mode, source,
     * name and tagger, with the newest at the tail.
     */
    val activitylessTags = ArrayDeque<PendingActivitylessTag>()
    /**
     * Tags rejected with NO_WINDOW_FOCUS. They stay until drainFocusDeferredTags sees their
     * Activity, onActivityDestroyed drops them, or a reset or new session clears them.
     */
    val focusDeferredTags = ArrayDeque<TagRequest>()
    init {
        java.lang.Boolean.getBoolean("uxcam.tag.debug")
    }
    /** The screen name of the last tag decision; null before the first. */
    fun currentScreen(): String? = screenStateStore.lastDecision?.screenName

    /**
     * Does nothing when automatic screen name tagging is off. Exceptions are sent through logger
     * instead of reaching the caller.
     */
    fun triggerAutoTag(activity: Activity, source: TagSource) {
        if (!isAutomaticTaggingEnabled()) return
        try {
            tagScreen(activity, ScreenChangeSource.AUTO, source, null, null)
        } catch (e: Exception) {
            logger.addField("site_of_error", "ScreenTaggingCoordinator::triggerAutoTag()")
            logger.addField("reason", e.message)
            logger.send(2)
        }
    }
    /**
     * Drops the Analytics result of dispatchTag; a caller that needs the outcome must call
     * dispatchTag directly.
     */
    fun tagScreen(
        activity: Activity,
        mode: ScreenChangeSource,
        source: TagSource,
        providedName: String?,
        tagger: String?
    ) {
        dispatchTag(activity, mode, source, providedName, tagger)
    }
    /**
     * Activities are matched by identity hash. Matching entries are removed under lock and
     * re-stamped with the current sessionStartTime. They are processed after the lock is released,
     * so a tag that still lacks focus is simply queued again by processTag.
     */
    fun drainFocusDeferredTags(activity: Activity) {
        val activityId = System.identityHashCode(activity)
        val toFlush = synchronized(lock) {
            // The lambda is inline, so this return leaves drainFocusDeferredTags itself and
            // releases the lock.
            if (focusDeferredTags.isEmpty()) return
            val list = mutableListOf<TagRequest>()
            val iter = focusDeferredTags.iterator()
            while (iter.hasNext()) {
                val pending = iter.next()
                if (pending.activityId == activityId) {
                    list.add(pending.withSessionTime(sessionStartTime))
                    iter.remove()
                }
            }
            list
        }
        // Each tag is processed on its own; an exception from one is logged and the rest still
        // run.
        toFlush.forEach { pending ->
            try {
                processTag(pending)
            } catch (e: Exception) {
                logger.addField("site_of_error", "ScreenTaggingCoordinator::drainFocusDeferredTags()")
                logger.addField("reason", e.message)
                logger.send(2)
            }
        }
    }
    /**
     * With manualOnly set, entries that are not MANUAL stay in the deque; otherwise every entry is
     * drained. Each entry keeps its own buffered epoch and timing instead of taking the current
     * session's.
     */
    fun drainActivitylessTags(activity: Activity, manualOnly: Boolean) {
        val pending = synchronized(lock) {
            if (activitylessTags.isEmpty()) return
            val list = ArrayList<PendingActivitylessTag>(activitylessTags.size)
            val iter = activitylessTags.iterator()
            while (iter.hasNext()) {
                val item = iter.next()
                if (manualOnly && item.mode != ScreenChangeSource.MANUAL) continue
                list.add(item)
                iter.remove()
            }
            list
        }
        // The buffered epoch becomes sessionStartTime, so processTag compares it with the active
        // epoch and may reject it with SESSION_EPOCH_MISMATCH.
        pending.forEach { tag ->
            val request = TagRequest(
                activityRef = WeakReference(activity),
                mode = tag.mode,
                source = tag.source,
                providedName = tag.providedName,
                tagger = tag.tagger,
                sessionStartTime = tag.epoch,
                timestampMs = tag.timestampMs,
                sessionRelativeTimeUs = tag.sessionRelativeTimeUs
            )
            try {
                val result = processTag(request)
                // Rejections that can clear later put the original entry back at the tail for
                // another drain: not resumed, no focus, or inactive session. Other rejections,
                // such as blank, ignored or duplicate names, drop the tag. A NO_WINDOW_FOCUS
                // result has also already added the request to focusDeferredTags inside
                // processTag.
                if (result is Skipped) {
                    when (result.reason) {
                        RejectReason.ACTIVITY_NOT_RESUMED,
                        RejectReason.NO_WINDOW_FOCUS,
                        RejectReason.SESSION_INACTIVE -> {
                            synchronized(lock) { activitylessTags.addLast(tag) }
                        }
                        else -> Unit
                    }
                }
            } catch (e: Exception) {
                logger.addField("site_of_error", "ScreenTaggingCoordinator::drainActivitylessTags()")
                logger.addField("reason", e.message)
                logger.send(2)
            }
        }
    }
    /**
     * The whole reset runs under lock. Steps: check the clock, decide whether the previously
     * focused Activity still counts as focused, rebuild focus and name state, reset capture state
     * and replay pre-session tags. Then, only while eventDispatcher has no sessions, it may
     * restore the last screen, tag the focused Activity automatically or add an "unknown"
     * placeholder.
     */
    fun startNewSession(sessionId: String?, sessionStartTime: Long, epoch: Long) {
        synchronized(lock) {
            val clockStarted = sessionClockStarter.invoke(epoch, sessionId)
            // With a null session id the reset goes ahead even when the starter returned false.
            if (sessionId != null && !clockStarted) return
            val previousFocusedActivity = focusTracker.focusedActivityRef?.get()
            // Focus is trusted when any of three sources agrees: the Activity is in
            // resumedActivityIds, its cached focus flag is true, or its window reports focus now.
            val hadTrustedFocus = if (previousFocusedActivity != null) {
                val previousActivityId = System.identityHashCode(previousFocusedActivity)
                focusTracker.resumedActivityIds.contains(previousActivityId) ||
                    focusTracker.focusByActivity[previousActivityId] == true ||
                    hasActivityWindowFocus(previousFocusedActivity)
            } else {
                false
            }
            // The previous decision carries over only if it belongs to the same Activity and is
            // not named "unknown". It has to be captured here because lastDecision is cleared
            // further down.
            val restoreDecision = if (hadTrustedFocus && previousFocusedActivity != null) {
                val previousActivityId = System.identityHashCode(previousFocusedActivity)
                val retainedOrCurrentFocus = focusTracker.resumedActivityIds.contains(previousActivityId) ||
                    focusTracker.focusByActivity[previousActivityId] == true ||
                    hasActivityWindowFocus(previousFocusedActivity)

                if (!retainedOrCurrentFocus) {
                    null
                } else {
                    screenStateStore.lastDecision
                        ?.takeIf { it.activityId == previousActivityId && it.screenName != "unknown" }
                }
            } else {
                null
            }
            // A trusted Activity is put back as resumed and focused, with its live window focus.
            // An untrusted one only has its focus recorded as false and is not resumed, so its
            // non-MANUAL tags get ACTIVITY_NOT_RESUMED until something adds it to
            // resumedActivityIds again.
            focusTracker.resumedActivityIds.clear()
            focusTracker.focusByActivity.clear()
            focusTracker.focusedActivityRef = null
            if (previousFocusedActivity != null && hadTrustedFocus) {
                val previousActivityId = System.identityHashCode(previousFocusedActivity)
                focusTracker.resumedActivityIds.add(previousActivityId)
                focusTracker.focusedActivityRef = WeakReference(previousFocusedActivity)
                focusTracker.updateFocus(
                    previousFocusedActivity,
                    hasActivityWindowFocus(previousFocusedActivity)
                )
            } else if (previousFocusedActivity != null) {
                focusTracker.updateFocus(previousFocusedActivity, false)
            }
            // The parameter shadows the field, so the field is written through this.
            this.sessionStartTime = sessionStartTime
            tagTimeOffset = 0L
            // Tags queued in the old session are dropped instead of being replayed into the new
            // one.
            activitylessTags.clear()
            focusDeferredTags.clear()
            elapsedRealtime()
            // Clearing resolvedNames means the first tag of the new session cannot be rejected as
            // a duplicate of a name from the old session.
            screenStateStore.activityNames.clear()
            screenStateStore.resolvedNames.clear()
            screenStateStore.fallbackNames.clear()
            screenStateStore.fragmentActivities.clear()
            screenStateStore.lastDecision = null
            onSessionReset.invoke()
            // A failure to reset capture state is logged and does not stop the session start.
            try {
                val currentState = dataSource?.getCurrentState()
                currentState?.transitionTracker?.resetContext(sessionStartTime)
                currentState?.captureManager?.resetCaptures(sessionStartTime)
            } catch (e: Exception) {
                logger.addField("site_of_error", "ScreenTaggingCoordinator::startNewSession()")
                logger.addField("reason", e.message)
                logger.send(2)
            }
            // Matching pre-session tags are replayed in the order drainMatching returns them. A
            // tag without a live Activity falls back to the previously focused Activity; failing
            // that, it moves to activitylessTags.
            preSessionBuffer.drainMatching(sessionId).forEach { 
                processPreSessionTag(it, previousFocusedActivity)
            }
            // sortedSessions() is read again before each of the three steps, so each step runs
            // only if it is still empty at that point.
            if (eventDispatcher.sortedSessions().isEmpty() && restoreDecision != null && previousFocusedActivity != null) {
                restoreLastScreen(restoreDecision, previousFocusedActivity, sessionStartTime)
            }
            if (eventDispatcher.sortedSessions().isEmpty() &&
                previousFocusedActivity != null &&
                hadTrustedFocus &&
                isAutomaticTaggingEnabled()
            ) {
                dispatchInitialAutomaticScreen(previousFocusedActivity, sessionStartTime)
            }
            // With automatic tagging off and nothing recorded, a placeholder transition named
            // "unknown" is added, taking the next id from nextId.
            if (eventDispatcher.sortedSessions().isEmpty() && !isAutomaticTaggingEnabled()) {
                eventDispatcher.addEvent(
                    ScreenTransition(
                        eventDispatcher.nextId.getAndIncrement(),
                        "unknown",
                        0L,
                        false,
                        null,
                        null,
                        false,
                        emptyList<String>()
                    )
                )
            }
        }
    }
    /**
     * The target is the tag's own Activity if it is still alive, otherwise the fallback argument.
     * Both branches consume an offset from tagTimeOffset. A found Activity is marked resumed and
     * focused first, so processTag's resumed check passes for it.
     */
    fun processPreSessionTag(pending: PendingTag, activity: Activity?) {
        val targetActivity = pending.activityRef?.get() ?: activity
        if (targetActivity == null) {
            val time = tagTimeOffset
            tagTimeOffset += 1000L
            bufferTag(pending.mode, pending.source, pending.providedName, pending.tagger, time)
            return
        }
        val activityId = System.identityHashCode(targetActivity)
        focusTracker.resumedActivityIds.add(activityId)
        focusTracker.focusedActivityRef = WeakReference(targetActivity)
        focusTracker.updateFocus(targetActivity, hasActivityWindowFocus(targetActivity))
        val time = tagTimeOffset
        tagTimeOffset += 1000L
        val request = TagRequest(
            activityRef = WeakReference(targetActivity),
            mode = pending.mode,
            source = pending.source,
            providedName = pending.providedName,
            tagger = pending.tagger,
            sessionStartTime = sessionStartTime,
            timestampMs = elapsedRealtime(),
            sessionRelativeTimeUs = time
        )
        try {
            processTag(request)
        } catch (e: Exception) {
            logger.addField("site_of_error", "ScreenTaggingCoordinator::processPreSessionTag()")
            logger.addField("reason", e.message)
            logger.send(2)
        }
    }
    /**
     * Tags the Activity as AUTO at relative time 0 with no provided name, so processTag derives
     * the name from stored names or the class name.
     */
    fun dispatchInitialAutomaticScreen(activity: Activity, epoch: Long) {
        val request = TagRequest(
            activityRef = WeakReference(activity),
            mode = ScreenChangeSource.AUTO,
            source = TagSource.SERVICE_HANDLER,
            providedName = null,
            tagger = null,
            sessionStartTime = epoch,
            timestampMs = elapsedRealtime(),
            sessionRelativeTimeUs = 0L
        )
        try {
            processTag(request)
        } catch (e: Exception) {
            logger.addField("site_of_error", "ScreenTaggingCoordinator::dispatchInitialAutomaticScreen()")
            logger.addField("reason", e.message)
            logger.send(2)
        }
    }
    /**
     * Returns Skipped without tagging when the session clock has not started or no Activity can be
     * found. Otherwise it builds a request with the current sessionStartTime and the value from
     * timeProvider.
     */
    fun dispatchTag(
        activity: Activity?,
        mode: ScreenChangeSource,
        source: TagSource,
        providedName: String?,
        tagger: String?
    ): Analytics {
        synchronized(lock) {
            // Only this session check holds the lock; Activity resolution and processing run
            // outside it.
            if (!sessionClockStartedProvider.invoke()) {
                if (!preSessionBufferAllowedProvider.invoke()) {
                    return Skipped(
                        RejectReason.SESSION_INACTIVE,
                        "No active session"
                    )
                }
                preSessionBuffer.addOrReplace(
                    PendingTag(
                        activityRef = activity?.let { WeakReference(it) },
                        mode = mode,
                        source = source,
                        providedName = providedName,
                        tagger = tagger,
                        localSessionId = preSessionBufferSessionIdProvider.invoke()
                    )
                )
                return Skipped(
                    RejectReason.NOT_INITIALIZED,
                    "Buffered until session starts"
                )
            }
        }
        // The Activity comes from the argument first, then the tracker's focused Activity;
        // otherwise the tag is buffered as activityless. For the buffered tag a missing
        // timeProvider gives 0, and a negative time is clamped to 0.
        val resolvedActivity = activity ?: focusTracker.focusedActivityRef?.get() ?: run {
             val time = timeProvider?.invoke() ?: 0L
             val sessionRelativeTimeUs = if (time < 0) 0L else time
             bufferTag(mode, source, providedName, tagger, sessionRelativeTimeUs)
             return Skipped(
                 RejectReason.CONFIGURATION_CHANGING,
                 "Buffered until Activity is available"
             )
        }
        // The raw value is passed on unclamped here; processTag turns a negative value into 0 when
        // it builds the decision.
        val rawTs = timeProvider?.invoke() ?: 0L
        val request = TagRequest(
            activityRef = WeakReference(resolvedActivity),
            mode = mode,
            source = source,
            providedName = providedName,
            tagger = tagger,
            sessionStartTime = sessionStartTime,
            timestampMs = elapsedRealtime(),
            sessionRelativeTimeUs = rawTs
        )
        return processTag(request)
    }
    /**
     * Clears focus state, the resolved name and deferred tags for this identity hash, so a later
     * object with the same hash does not inherit them. activityNames and fallbackNames are left
     * unchanged.
     */
    fun onActivityDestroyed(activity: Activity) {
        val activityId = System.identityHashCode(activity)
        focusTracker.resumedActivityIds.remove(activityId)
        focusTracker.focusByActivity.remove(activityId)
        screenStateStore.resolvedNames.remove(System.identityHashCode(activity))
        val activityId2 = System.identityHashCode(activity)
        synchronized(lock) {
            val iter = focusDeferredTags.iterator()
            while (iter.hasNext()) {
                if (iter.next().activityId == activityId2) {
                    iter.remove()
                }
            }
        }
    }
    /**
     * The pipeline runs in order: eligibility, name resolution, ignore list, duplicate check, then
     * tagProcessor. Each rejection returns Skipped with a reason; only the tagProcessor call can
     * produce any other result.
     */
    fun processTag(tag: TagRequest): Analytics {
        val activity = tag.activityRef.get() ?: return Skipped(
            RejectReason.CONFIGURATION_CHANGING,
            "Activity reference lost"
        )
        val snapshot = focusTracker
        // The checks run in order: inactive session, then epoch mismatch when the active epoch is
        // positive, then MANUAL always passes. Any other mode needs the Activity to be resumed.
        // Focus is needed unless the tag is AUTO with exactly one resumed Activity. For example,
        // an AUTO tag with two resumed Activities and no cached focus asks the window, and gets
        // NO_WINDOW_FOCUS if the window lacks focus.
        val eligibility = if (!(sessionGate.target as SessionManager2).sessionActive.get()) {
            TagEligibility(RejectReason.SESSION_INACTIVE)
        } else {
            val activeSession = SessionLifecycleManager.instance
            val currentEpoch = if (activeSession != null) activeSession.epoch.get() else 0L
            when {
                currentEpoch > 0L && tag.sessionStartTime != currentEpoch ->
                    TagEligibility(RejectReason.SESSION_EPOCH_MISMATCH)
                tag.mode == ScreenChangeSource.MANUAL -> TagEligibility()
                else -> {
                    val targetId = System.identityHashCode(activity)
                    if (!snapshot.resumedActivityIds.contains(targetId)) {
                        TagEligibility(RejectReason.ACTIVITY_NOT_RESUMED)
                    } else if (tag.mode != ScreenChangeSource.AUTO || snapshot.resumedActivityIds.size > 1) {
                        // Cached focus state wins; otherwise ask the window directly
                        val hasFocus = snapshot.focusByActivity[targetId] == true ||
                            try { activity.hasWindowFocus() } catch (e: Exception) { false }
                        if (hasFocus) TagEligibility() else TagEligibility(RejectReason.NO_WINDOW_FOCUS)
                    } else {
                        TagEligibility()
                    }
                }
            }
        }
        if (!eligibility.accepted) {
            val reason = eligibility.reason!!
            val activityId = System.identityHashCode(activity)
            // Only focus rejections are deferred. A queued request with the same activity, source,
            // mode, name and tagger is replaced, so each combination waits at most once, at the
            // tail.
            if (reason == RejectReason.NO_WINDOW_FOCUS) {
                synchronized(lock) {
                    val existing = focusDeferredTags.firstOrNull {
                        it.activityId == tag.activityId &&
                            it.source == tag.source &&
                            it.mode == tag.mode &&
                            it.providedName == tag.providedName &&
                            it.tagger == tag.tagger
                    }
                    if (existing != null) focusDeferredTags.remove(existing)
                    focusDeferredTags.addLast(tag)
                }
            }
            // A rejected MANUAL or AUTO_FRAGMENT tag with a non-blank name still stores that name.
            // Later accepted tags for this Activity then use it as manualName, ahead of any name
            // they carry themselves.
            if (tag.mode == ScreenChangeSource.MANUAL || tag.mode == ScreenChangeSource.AUTO_FRAGMENT) {
                if (!tag.providedName.isNullOrBlank()) {
                    screenStateStore.activityNames[activityId] = tag.providedName
                }
            }
            val message = when (reason) {
                RejectReason.NOT_INITIALIZED -> "SDK not initialized"
                RejectReason.SESSION_INACTIVE -> "Session inactive"
                RejectReason.SESSION_EPOCH_MISMATCH -> "Session epoch mismatch"
                RejectReason.ACTIVITY_NOT_RESUMED -> "Activity not resumed"
                RejectReason.NO_WINDOW_FOCUS -> "Activity lacks window focus"
                RejectReason.CONFIGURATION_CHANGING -> "Activity changing configurations"
                RejectReason.DEBOUNCED -> "Debounced"
                else -> "Skipped: $reason"
            }
            return Skipped(reason, message)
        }
        val activityId = System.identityHashCode(activity)
        val manualName = screenStateStore.activityNames[activityId]?.takeIf { it.isNotBlank() }
        val fallbackName = screenStateStore.fallbackNames[activityId]?.takeIf { it.isNotBlank() }
        // A failure to read the config counts as automatic tagging enabled.
        val autoTaggingEnabled = try { ServiceContainer.getInstance().getConfigHolder().getConfig().isAutomaticScreenNameTaggingEnabled() } catch (e: Exception) { true }
        // An AUTO_FRAGMENT tag counts as a fragment entry only while its Activity is in
        // fragmentActivities.
        val fragmentEntry = tag.mode == ScreenChangeSource.AUTO_FRAGMENT && activityId in screenStateStore.fragmentActivities
        val screenTagObj = when {
            fragmentEntry -> FragmentMarker.ENABLED
            tag.mode == ScreenChangeSource.MANUAL -> UploadPhaseMarker.ENABLED
            else -> UploadPhaseMarker.DISABLED
        }
        // The stored manual name wins. For fragment entries, the order is fallback name, then
        // provided name, then class name. Otherwise the order is a non-blank provided name, then
        // for AUTO the fallback, then null for AUTO with tagging off (which ends as BLANK_NAME),
        // then the class simple name.
        val resolvedName = manualName
        ?: if (fragmentEntry) {
            fallbackName ?: tag.providedName ?: activity::class.java.simpleName
        } else {
            when {
                !tag.providedName.isNullOrBlank() -> tag.providedName
                tag.mode == ScreenChangeSource.AUTO && fallbackName != null -> fallbackName
                tag.mode == ScreenChangeSource.AUTO && !autoTaggingEnabled -> null
                else -> activity::class.java.simpleName
            }
        }
        val resolved = resolvedName
            ?.trim()
            ?.let { trimmedName ->
                if (PlatformInfo.framework == "flutter") {
                    val autoTaggingEnabled = try {
                        ServiceContainer.getInstance().getConfigHolder().getConfig().isAutomaticScreenNameTaggingEnabled()
                    } catch (e: Exception) { true }

                    val automaticScreenName = try {
                        val container = ServiceContainer.getInstance()
                        // Installs the default facade when the container has none. A failed lookup
                        // or cast gives null.
                        if (container.internalApi == null) {
                            container.internalApi = ApiFacadeDefaults.facade
                        }
                        (container.internalApi as DefaultInternalApiFacade).automaticScreenName
                    } catch (e: Exception) { null }
                    when {
                        automaticScreenName == null && autoTaggingEnabled -> "/"
                        automaticScreenName == null -> trimmedName
                        else -> automaticScreenName
                    }
                } else {
                    trimmedName
                }
            }?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { name ->
                ResolvedName(
                    name = name,
                    isManual = tag.mode == ScreenChangeSource.MANUAL,
                    isFragment = tag.mode == ScreenChangeSource.AUTO_FRAGMENT,
                    resolutionEffect = screenTagObj
                )
            }
                ?: return Skipped(
            RejectReason.BLANK_NAME,
            "Screen name is blank"
        )
        // An exact, case-sensitive match against ignoredScreenNames. An error while reading the
        // list treats the name as not ignored.
        val nameIgnored = try {
            ServiceContainer.getInstance().ignoredScreenNames.any { it == resolved.name }
        } catch (e: Exception) {
            false
        }
        if (nameIgnored) {
            return Skipped(
                RejectReason.IGNORED_NAME,
                "Screen name is ignored"
            )
        }
        // A name equal to the last resolved name for this Activity is rejected. The reason is
        // DUPLICATE_NAME_RECENT for manual or fragment tags, DUPLICATE_ACTIVITY otherwise.
        val lastResolvedName = screenStateStore.resolvedNames[activityId]
        if (lastResolvedName != null && lastResolvedName == resolved.name) {
            val reason = if (resolved.isManual || resolved.isFragment) {
                RejectReason.DUPLICATE_NAME_RECENT
            } else {
                RejectReason.DUPLICATE_ACTIVITY
            }
            if (resolved.resolutionEffect is FragmentMarker) {
                if (resolved.resolutionEffect != UploadPhaseMarker.DISABLED && (resolved.resolutionEffect == FragmentMarker.ENABLED || resolved.resolutionEffect == UploadPhaseMarker.ENABLED)) {
                    screenStateStore.fragmentActivities.remove(activityId)
                }
            }
            return Skipped(
                reason = reason,
                details = "Screen already tagged for activityId=$activityId"
            )
        }
        // A negative relative time becomes 0, and a null tagger becomes an empty string.
        val decision = ScreenTagDecision(
            activityId = activityId,
            epoch = tag.sessionStartTime,
            sessionRelativeTimeUs = if (tag.sessionRelativeTimeUs >= 0) tag.sessionRelativeTimeUs else 0L,
            screenName = resolved.name,
            tagger = tag.tagger ?: "",
            isManual = resolved.isManual,
            isFragment = resolved.isFragment
        )
        // lastDecision is captured before tagProcessor runs. The timeline snapshot is written only
        // if an accepted tag exists, the result is not stale, and lastDecision is still the same
        // object afterwards, so a newer decision is not overwritten.
        val lastSupervisorToken = screenStateStore.lastDecision
        val processResult = tagProcessor.tagScreen(decision, activity, lastSupervisorToken?.screenName)
        if (processResult.result is Success) {
            // After success, fragment entries and MANUAL tags remove the Activity from
            // fragmentActivities, so later AUTO_FRAGMENT tags are no longer treated as fragment
            // entries.
            if (resolved.resolutionEffect != UploadPhaseMarker.DISABLED && (resolved.resolutionEffect == FragmentMarker.ENABLED || resolved.resolutionEffect == UploadPhaseMarker.ENABLED)) screenStateStore.fragmentActivities.remove(activityId)
            if (processResult.acceptedTag != null &&
                !processResult.isStale &&
                screenStateStore.lastDecision === lastSupervisorToken
            ) {
                screenStateStore.setTimelineSnapshot(processResult.acceptedTag)
            }
        }
        return processResult.result
    }
    /**
     * The current sessionStartTime becomes the entry's epoch. An older entry with the same mode,
     * source, name and tagger is removed first, so the newest wins and moves to the tail.
     */
    fun bufferTag(
        mode: ScreenChangeSource,
        source: TagSource,
        providedName: String?,
        tagger: String?,
        sessionRelativeTimeUs: Long
    ) {
        synchronized(lock) {
            val pending = PendingActivitylessTag(
                mode = mode,
                source = source,
                providedName = providedName,
                tagger = tagger,
                epoch = sessionStartTime,
                timestampMs = elapsedRealtime(),
                sessionRelativeTimeUs = sessionRelativeTimeUs
            )
            val iter = activitylessTags.iterator()
            while (iter.hasNext()) {
                val existing = iter.next()
                if (existing.mode == pending.mode &&
                    existing.source == pending.source &&
                    existing.providedName == pending.providedName &&
                    existing.tagger == pending.tagger
                ) {
                    iter.remove()
                }
            }
            activitylessTags.addLast(pending)
        }
    }
    /**
     * Clears the three queues. The pre-session buffer is cleared while holding both lock and its
     * own monitor. Session time, focus state and name state are left untouched.
     */
    fun reset() {
        synchronized(lock) {
            synchronized(preSessionBuffer) {
                (preSessionBuffer.target as ArrayDeque<*>).clear()
            }
            activitylessTags.clear()
            focusDeferredTags.clear()
        }
    }
    /**
     * Re-records the previous screen name, tagger and flags for this Activity at time 0 of the new
     * epoch, passing null as the prior screen name. The snapshot is guarded in the same way as in
     * processTag.
     */
    fun restoreLastScreen(
        previous: ScreenTagDecision,
        activity: Activity,
        sessionStartTime: Long
    ) {
        val activityId = System.identityHashCode(activity)
        val restoredDecision = ScreenTagDecision(
            activityId = activityId,
            epoch = sessionStartTime,
            sessionRelativeTimeUs = 0L,
            screenName = previous.screenName,
            tagger = previous.tagger,
            isManual = previous.isManual,
            isFragment = previous.isFragment
        )
        val beforeSupervisorToken = screenStateStore.lastDecision
        val result = tagProcessor.tagScreen(restoredDecision, activity, null)
        if (result.result is Success &&
            result.acceptedTag != null &&
            !result.isStale &&
            screenStateStore.lastDecision === beforeSupervisorToken
        ) {
            screenStateStore.setTimelineSnapshot(result.acceptedTag)
        }
    }
    /**
     * Both helpers swallow exceptions: a config failure counts as tagging enabled, and a focus
     * lookup failure counts as no focus.
     */
    companion object {
        @JvmStatic
        fun isAutomaticTaggingEnabled(): Boolean {
            return try {
                ServiceContainer.getInstance().getConfigHolder().getConfig().isAutomaticScreenNameTaggingEnabled()
            } catch (e: Exception) {
                true
            }
        }
        @JvmStatic
        fun hasActivityWindowFocus(activity: Activity?): Boolean {
            return try {
                when {
                    activity == null -> false
                    // On API 29 and later the Activity is asked directly. Older versions read the
                    // decor view's window focus, and a missing window gives false.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> activity.hasWindowFocus()
                    else -> activity.window?.decorView?.hasWindowFocus() == true
                }
            } catch (_: Exception) {
                false
            }
        }
    }
}
