package task

import app.session5.SessionManager2
import com.uxcam.start.ProcessLifecycleInitializer

/**
 * A Runnable posted to a thread's queue; [kind] picks what it runs on [target].
 */
class PostAction(private val target: Any, private val kind: Int = 8) : Runnable {
    override fun run() {
        when (kind) {
            8 -> ProcessLifecycleInitializer.registerObserver(target as SessionManager2)
        }
    }
}
