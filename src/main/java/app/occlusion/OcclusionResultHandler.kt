package app.occlusion

import com.uxcam.screenshot.screenshotTaker.OcclusionReadyCallback
import io.flutter.plugin.common.MethodChannel

/** Hands the Flutter reply to "requestOcclusionRects" to [callback]; no reply counts as no rects. */
class OcclusionResultHandler(
    @JvmField val requester: OcclusionRequester,
    @JvmField val callback: OcclusionReadyCallback
) : MethodChannel.Result {
    override fun success(result: Any?) {
        callback.onReady(result)
    }

    override fun notImplemented() {
        callback.onReady(null)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        callback.onReady(null)
    }
}
