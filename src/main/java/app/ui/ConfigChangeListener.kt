/*
 * Reacts to device configuration changes by reading the current display rotation and telling the
 * shared service container that orientation changed, but only after the core module reports itself
 * initialized. Debug logging runs only when both the verbose and debug flags are set. Any
 * exception during handling is caught and logged as a warning, so it never reaches the system
 * callback. Low-memory callbacks are ignored.
 */
package app.ui

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.view.WindowManager
import app.session5.ServiceContainer
import com.uxcam.UXCamContentProvider
import com.uxcam.screenaction.log.Verbose

class ConfigChangeListener(val contentProvider: UXCamContentProvider) :
    ComponentCallbacks  {

    override fun onConfigurationChanged(newConfig: Configuration) {
        try {
            // Changes that arrive before initialization are dropped and are not replayed later.
            if (UXCamContentProvider.coreModuleInitialized) {

                // The !! throws if the provider has no context, and that exception falls to the
                // outer catch below.
                val windowManager = contentProvider.context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val rotation: Int = windowManager.defaultDisplay.rotation
                val tag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("orientation onConfigurationChanged: $rotation", Verbose.LogLevel.DEBUG, tag)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Runs for every configuration change once initialized, not only for rotation
                // changes.
                ServiceContainer.Companion.getInstance().onOrientationChanged()
                val currentTimeMillis = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "UXCamContentProvider Failed to handle configuration change: " + e.message,
                        Verbose.LogLevel.WARNING,
                        tag
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }

    override fun onLowMemory() {
        //do nothing
    }
}
