package app.session5

import android.app.Activity

/** Holds a session start that found no activity; the activity tracker hands it the next one. */
object ActivityWaiter {
    @JvmStatic
    @Volatile
    var pendingCallback: ((Activity) -> Unit)? = null

    /** Runs the waiting callback once with the activity now available, and clears it. */
    @JvmStatic
    fun deliver(activity: Activity) {
        val callback = pendingCallback ?: return
        pendingCallback = null
        callback(activity)
    }
}
