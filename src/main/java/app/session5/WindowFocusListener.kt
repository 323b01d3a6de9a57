package app.session5

import android.app.Activity
import android.view.ViewTreeObserver

/** Records the launch's time to interactive when the first resumed activity's window first gains focus. */
class WindowFocusListener(private val tracker: TrackingState, private val activity: Activity) :
    ViewTreeObserver.OnWindowFocusChangeListener {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) return
        val stats = tracker.stats
        if (stats.timeToInteractive == 0L) {
            stats.timeToInteractive = (System.currentTimeMillis() - tracker.startTime).coerceAtLeast(0L)
        }
        activity.window.decorView.viewTreeObserver.removeOnWindowFocusChangeListener(this)
    }
}
