/*
 * Wraps WebView.evaluateJavascript as a suspend call. The WebView's on-screen offset is passed
 * into the detector's script, and WebOcclusionCallback resumes the coroutine with the result. If
 * setting up the call throws, the coroutine resumes with null instead.
 */
package com.uxcam.screenshot.viewocclusion

import android.app.Activity
import android.webkit.WebView
import com.uxcam.screenshot.capture.TimedRectSample
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun evaluateJs(
    webView: WebView,
    detector: OcclusionDetector,
    activity: Activity,
    occludeAllTextFields: Boolean
): TimedRectSample? {
    return suspendCancellableCoroutine { cont ->
        try {
            val loc = IntArray(2)
            webView.getLocationOnScreen(loc)

            val js = detector.buildOcclusionScript(
                loc[0],
                loc[1],
                occludeAllTextFields
            )

            webView.evaluateJavascript(
                js,
                WebOcclusionCallback(cont, detector, activity, webView)
            )

        } catch (e: Exception) {
            // The isActive check stops a resume on a coroutine that is already cancelled or
            // finished.
            if (cont.isActive) cont.resume(null)
        }
    }
}
