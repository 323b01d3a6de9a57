package com.uxcam.screenshot.screenshotTaker

/** Told when the occlusion rects asked for are known (or the request ended). */
fun interface OcclusionReadyCallback {
    fun onReady(rects: Any?)
}
