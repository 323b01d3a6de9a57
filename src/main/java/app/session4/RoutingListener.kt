package app.session4

import android.media.AudioRouting
import app.session.SessionManager
import app.tasks.DispatchTask

/** Forwards audio routing changes to the routing tasks of [manager] (DispatchTask kind 18). */
class RoutingListener(@JvmField val manager: SessionManager) : AudioRouting.OnRoutingChangedListener {
    override fun onRoutingChanged(router: AudioRouting) {
        DispatchTask(manager, 18, router).run()
    }
}
