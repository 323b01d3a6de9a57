package task

import app.session5.SessionManager2
import app.session5.TrackingState
import com.uxcam.start.ProcessLifecycleInitializer

/**
 * A Runnable posted to a thread's queue; [kind] picks what it runs on [target].
 */
class PostAction(private val target: Any, private val kind: Int = 8) : Runnable {
    override fun run() {
        when (kind) {
            8 -> ProcessLifecycleInitializer.registerObserver(target as SessionManager2)
            // CheckpointManager's timer: a checkpoint once two minutes have passed with a fact.
            10 -> (target as app.session5.CheckpointManager).checkTimeThreshold()
            // Posted on the first resumed activity's view: runs once its first frame is drawn.
            6 -> (target as TrackingState).stats.let { stats ->
                if (stats.timeToInitialDisplay == 0L) stats.timeToInitialDisplay = (System.currentTimeMillis() - target.startTime).coerceAtLeast(0L)
            }
        }
    }
}
