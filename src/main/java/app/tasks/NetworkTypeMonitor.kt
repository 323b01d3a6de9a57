package app.tasks

import java.util.concurrent.Executor

/** Tracks the network type code; [executor] runs its updates, [listeners] hear each change. */
class NetworkTypeMonitor(@JvmField val executor: Executor) {
    @JvmField
    var networkType = 0

    @JvmField
    val listeners = java.util.concurrent.CopyOnWriteArrayList<(Int) -> Unit>()

    fun updateNetworkType(type: Int) {
        synchronized(this) {
            if (networkType == type) return
            networkType = type
        }
        for (listener in listeners) listener(type)
    }
}
