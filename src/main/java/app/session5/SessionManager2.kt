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

    val pendingEvents: MutableList<WeakReference<Activity?>> = CopyOnWriteArrayList()

    val callbacks: MutableList<Any> = CopyOnWriteArrayList()
}
