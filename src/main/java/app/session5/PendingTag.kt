package app.session5

import android.app.Activity
import java.lang.ref.WeakReference

// Tag waiting to be applied to an activity
data class PendingTag(
    private val activityRef: WeakReference<Activity>?,
    val mode: PendingMode,
    val source: PendingSource,
    val providedName: String?,
    val tagger: String?,
    val localSessionId: String?
) {
    // Identity hash of the referenced activity, or 0 when no activity is available
    private val activityHash: Int = activityRef?.get()?.let { System.identityHashCode(it) } ?: 0

}
