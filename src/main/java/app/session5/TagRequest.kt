package app.session5

import android.app.Activity
import java.lang.ref.WeakReference

/** One screen-tag request for an activity, stamped with the session it was made in. */
data class TagRequest(
    val activityRef: WeakReference<Activity>,
    val mode: ScreenChangeSource,
    val source: TagSource,
    val providedName: String?,
    val tagger: String?,
    val sessionStartTime: Long,
    val timestampMs: Long,
    val sessionRelativeTimeUs: Long
) {
    val activityId: Int = activityRef.get()?.let { System.identityHashCode(it) } ?: 0

    fun withSessionTime(time: Long) = copy(sessionStartTime = time)
}
