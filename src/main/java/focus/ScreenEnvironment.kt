package focus

import android.app.Activity
import java.lang.ref.WeakReference

/** Which activities are resumed and which window has focus, keyed by identity hash (kind 22). */
class ScreenEnvironment(val kind: Int) {
    @Volatile
    var focusedActivityRef: WeakReference<Activity>? = null
    val resumedActivityIds: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    val focusByActivity: MutableMap<Int, Boolean> = java.util.concurrent.ConcurrentHashMap()

    /** A window that gains focus becomes the focused activity. */
    fun updateFocus(activity: Activity, hasFocus: Boolean) {
        focusByActivity[System.identityHashCode(activity)] = hasFocus
        if (hasFocus) focusedActivityRef = WeakReference(activity)
    }
}
