package app.session5

import android.app.Activity
import java.lang.ref.WeakReference

// Screen tag made before the session started, waiting to be applied to an activity
data class PendingTag(
    val activityRef: WeakReference<Activity>?,
    val mode: ScreenChangeSource,
    val source: TagSource,
    val providedName: String?,
    val tagger: String?,
    val localSessionId: String?
) {
    // Identity hash of the referenced activity, or 0 when no activity is available
    val activityHash: Int = activityRef?.get()?.let { System.identityHashCode(it) } ?: 0

}
