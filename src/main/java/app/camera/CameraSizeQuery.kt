package app.camera

import android.graphics.Rect
import util.FileUtils

/** Works out the video size for a target width from the screen size; one shared instance. */
class CameraSizeQuery private constructor() {
    var selectedIndex = -1
    var isCached = false
    var width = 0
    var height = 0

    /**
     * Scales the screen ([bounds] when not empty, else the display) to [targetWidth], keeping its
     * aspect ratio.
     */
    fun measure(targetWidth: Int, bounds: Rect) {
        if (isCached) return
        val metrics = FileUtils.appContext()?.resources?.displayMetrics
        val screenWidth = if (!bounds.isEmpty) bounds.width() else metrics?.widthPixels ?: 0
        val screenHeight = if (!bounds.isEmpty) bounds.height() else metrics?.heightPixels ?: 0
        if (screenWidth <= 0 || screenHeight <= 0 || targetWidth <= 0) {
            width = 0
            height = 0
        } else {
            width = targetWidth
            height = Math.round(screenHeight * targetWidth.toFloat() / screenWidth)
        }
        isCached = true
    }

    companion object {
        private val instance = CameraSizeQuery()

        @JvmStatic
        fun getInstance(): CameraSizeQuery = instance
    }
}
