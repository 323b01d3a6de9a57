package app.session5

import android.content.ComponentCallbacks
import android.content.res.Configuration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registered once with the application; reports low memory while a reporter is registered.
 */
internal class MemoryCallbacks : ComponentCallbacks {
    companion object {
        @Volatile
        var instance: MemoryCallbacks? = null
    }

    val listeners = CopyOnWriteArrayList<MemoryErrorReporter>()

    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onLowMemory() {
        if (listeners.isNotEmpty()) {
            MemoryErrorReporter.reportError("onLowMemory")
        }
    }
}
