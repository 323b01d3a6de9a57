package app.accessibility

import android.view.ViewGroup

/** Walks the tracker's activity view tree; kind is the tracker's loop id. */
class LoopRunnable(private val tracker: ViewTreeTracker, private val kind: Int) : Runnable {
    override fun run() {
        val root = tracker.activity?.window?.decorView as? ViewGroup ?: return
        tracker.startLoop(root)
    }
}
