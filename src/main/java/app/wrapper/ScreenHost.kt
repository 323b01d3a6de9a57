package app.wrapper

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import app.lifecycle.CaptureReporter

/**
 * The app's screen as the capture pipeline sees it: the device profile measured once, capture
 * flags, and the hosts seen so far.
 */
class ScreenHost(val context: Context, val taskDispatcher: CaptureReporter) {
    var cachedProfile: Any? = null
    val flags: MutableMap<String, Boolean> = HashMap()
    val entries: MutableMap<Any, Any> = HashMap()
    var lastHost: Any? = null

    /** PixelCopy of a window exists from API 26. */
    fun usesPixelCopy(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun isHighRefresh(): Boolean {
        val displays = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        return (displays.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate ?: 60f) > 60f
    }
}
