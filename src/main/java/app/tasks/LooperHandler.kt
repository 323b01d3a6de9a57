package app.tasks

import android.os.Handler

/** A handler route: [post] runs the task on [handler]'s looper. */
class LooperHandler(@JvmField val handler: Handler) {
    fun post(task: Runnable): Boolean = handler.post(task)
}
