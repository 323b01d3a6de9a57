package app.animation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.View

/** Plays the drawable while the activity of its view is started, and stops it when it stops. */
class AnimationLifecycleCallbacks(
    private val drawable: AnimatedDrawable,
    private val view: View,
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityStarted(activity: Activity) {
        if (isViewActivity(activity) && view.isAttachedToWindow) drawable.start()
    }

    override fun onActivityStopped(activity: Activity) {
        if (isViewActivity(activity)) drawable.stop()
    }

    private fun isViewActivity(activity: Activity): Boolean {
        var context: Context? = view.context
        while (context is ContextWrapper) {
            if (context === activity) return true
            context = context.baseContext
        }
        return false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
