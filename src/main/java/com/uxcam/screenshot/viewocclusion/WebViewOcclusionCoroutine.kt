/*
 * Takes two JavaScript samples of a WebView's occlusion rectangles and reduces them to one
 * snapshot, caching results by the WebView's identity hash. Each sample has 400 ms to complete. If
 * the first sample is missing, the cached snapshot is returned via asFallback. If the second is
 * missing, the detector chooses from the first sample alone. When the two samples differ, a cached
 * entry wins. Otherwise the detector's choice is returned, and it is cached only if it is not a
 * fallback.
 */
package com.uxcam.screenshot.viewocclusion

import android.app.Activity
import android.os.SystemClock
import android.webkit.WebView
import com.uxcam.screenshot.capture.TimedRectSample
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.cancellation.CancellationException

suspend fun webViewOcclusion(
    webView: WebView,
    detector: OcclusionDetector,
    activity: Activity,
    occludeAllTextFields: Boolean
): WebViewRectSnapshot? {

    val webViewKey = System.identityHashCode(webView)
    return try {

        val pageUrl = webView.getUrl()
        val samples = mutableListOf<TimedRectSample>()

        val first = withTimeoutOrNull(400) {
            evaluateJs(
                webView,
                detector,
                activity,
                occludeAllTextFields
            )
        } ?: return detector.cache?.getSnapshot(webViewKey)?.asFallback()

        samples.add(first)

        // Second sample
        val t1 = SystemClock.uptimeMillis()

        val second = withTimeoutOrNull(400) {

            evaluateJs(
                webView,
                detector,
                activity,
                occludeAllTextFields
            )
        } ?: return detector.selectBestSnapshot(webViewKey, pageUrl, samples, t1)

        samples.add(second)

        if (detector.samplesDiffer(samples)) {
            // When the two samples still differ and a cached entry exists, that entry is reused as
            // a fallback.
            detector.cache?.getSnapshot(webViewKey)?.let {

                return it.asFallback()
            }
        }

        val snapshot = detector.selectBestSnapshot(webViewKey, pageUrl, samples, t1)
        if (snapshot != null && !snapshot.isFallback) {
            detector.cache?.putSnapshot(webViewKey, snapshot)
        }

        return snapshot

    } catch (e: CancellationException) {
        // Cancellation is rethrown so that cancelling the caller still propagates, rather than
        // being turned into a cached fallback.
        throw e
    } catch (e: Exception) {
        detector.cache?.getSnapshot(webViewKey)?.asFallback()
    }
}
