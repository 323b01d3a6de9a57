package app.session5

import android.app.Activity
import java.lang.ref.WeakReference

/** What occluding a frame later needs: the captured activity (weakly held) and its view roots. */
data class OcclusionContext(
    val weakActivity: WeakReference<Activity>,
    val viewRoots: List<*>
)
