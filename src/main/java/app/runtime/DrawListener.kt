package app.runtime

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver

/**
 * Waits for the first draw of view: runs the listeners and posts a TaskRunner (kind 0) that marks
 * the first draw done and removes this listener (it can't be removed from inside onDraw).
 */
class DrawListener(
    @JvmField val view: View,
    @JvmField val state: State,
) : ViewTreeObserver.OnDrawListener {

    class State {
        @JvmField
        var done = false

        @JvmField
        val listeners = ArrayList<Runnable>()
    }

    override fun onDraw() {
        if (state.done) return
        state.listeners.forEach { it.run() }
        Handler(Looper.getMainLooper()).postAtFrontOfQueue(TaskRunner(this, 0, this))
    }
}
