package tracking

import android.app.Activity

/** Starts tracking an activity for a capture request. */
fun interface ActivityTracker {
    fun track(activity: Activity)
}
