package com.uxcam.screenshot.capture

import android.graphics.RectF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Holds the cross-platform (Flutter) layer's source of rects to mask, once it registers one. */
internal object FlutterDelegateProvider {
    @Volatile
    var delegate: ((FrameCaptureRequest) -> List<RectF>)? = null
}

/** Asks the cross-platform layer, on the main thread, for the rects to mask in a capture. */
internal class OcclusionRectFetcher(private val provider: FlutterDelegateProvider) {
    suspend fun fetchRects(request: FrameCaptureRequest): List<RectF> =
        withContext(Dispatchers.Main.immediate) { provider.delegate?.invoke(request) ?: emptyList() }
}
