package app.animation

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View

/** Plays the drawable while the activity of its view is started, and stops it when it stops. */
class AnimationLifecycleCallbacks(
    private val drawable: AnimatedDrawable,
    private val view: View,
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityStarted(activity: Activity) {
        if (view.isAttachedToWindow) drawable.start()
    }

    override fun onActivityStopped(activity: Activity) {
        drawable.stop()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
