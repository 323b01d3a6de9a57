package app.recreation

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Watches the activity being recreated; forgets it once it is destroyed. */
class RecreationCheck(
    @JvmField var currentActivity: Any?,
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
