package app.session5

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The session repository: start and recording flags, the activities seen so far and the
 * listeners waiting for the verification result.
 */
class SessionManager2 {
    @Volatile
    var isPaused = false

    @Volatile
    var isRecording = false

    @Volatile
    var isReady = false

    @Volatile
    var startRequestedWhileDisabled = false

    val initialized = AtomicBoolean(false)

    var sessionInfo: ActivityLifecycleTracker2? = null

    var activityData: SessionExecutor? = null

    var activityRef: WeakReference<Activity>? = null

    val pendingEvents: MutableList<WeakReference<Activity?>> = ArrayList()

    val callbacks: MutableList<Any> = CopyOnWriteArrayList()

    /** True while a session records; screen tags are accepted only then. */
    val sessionActive = AtomicBoolean(false)

    /** Id of the session being started or run; tags made before its clock starts are queued under it. */
    @Volatile
    var sessionId: String? = null

    /** Start of the session clock (ms), 0 until it is started. */
    @Volatile
    var sessionStartTime = 0L

    fun hasSessionStartTime() = sessionStartTime != 0L

    fun isSessionInitialized() = initialized.get()

    /** Second names the start and restart jobs use for the flags above. */
    val started: AtomicBoolean get() = initialized
    val active: Boolean get() = sessionActive.get()
    val isSessionStarted: AtomicBoolean get() = initialized
    val activityStack: MutableList<WeakReference<Activity?>> get() = pendingEvents
    val lastActivity: WeakReference<Activity>? get() = activityRef
    var isPreSession: Boolean
        get() = isReady
        set(value) { isReady = value }

    /** The start budget the start task and the activity tracker read. */
    val budget = StartBudget()

    /** An available activity settles the owed start: the budget no longer blocks starts. */
    fun dispatchTimeEvent(event: TimeEvents) {
        if (event == TimeEvents.ACTIVITY_AVAILABLE) budget.blocked = false
    }

    /** The manager that runs starts on this repository. */
    @Volatile
    var starter: SessionManager? = null

    /** An activity found later was handed to the starter. */
    @Volatile
    var activityDelivered = false

    /** True from a start request until its verification result arrives. */
    @Volatile
    var awaitingVerification = false

    private var clockSessionId: String? = null

    /** Starts the clock once per session id; false for an id other than the current session's. */
    @Synchronized
    fun ensureSessionStartTime(timestampMs: Long, id: String?): Boolean {
        if (id != null && sessionId != null && id != sessionId) return false
        if (sessionStartTime == 0L || clockSessionId != id) {
            sessionStartTime = timestampMs
            clockSessionId = id
        }
        return true
    }
}
