package app.session5

import android.app.Activity
import android.content.Context
import android.view.GestureDetector
import android.view.ScaleGestureDetector

/** The gesture detectors that touches are fed to; both report to one [GestureHandler]. */
class TapHost(context: Context, handler: GestureHandler) {
    @JvmField
    val gestureDetector: GestureDetector? = GestureDetector(context, handler)

    @JvmField
    val scaleGestureDetector: ScaleGestureDetector? = ScaleGestureDetector(context, handler)

    /** Hands an activity to the app's lifecycle tracker, which holds it weakly. */
    val activityTracker = tracking.ActivityTracker { ServiceContainer.getInstance().getDeferredStartup().trackActivity(it) }

    /** The handler resolves touches in the current activity: the one the detectors now serve. */
    fun attach(activity: Activity) {
        util.FileUtils.currentActivity = java.lang.ref.WeakReference(activity)
    }
}
