/*
 * Collects every WebView under the given root views on the main thread, then scans all of them
 * concurrently. Only non-null snapshots are returned, so the result can be shorter than the list
 * of WebViews.
 */
package com.uxcam.screenshot.viewocclusion

import android.app.Activity
import android.view.View
import android.webkit.WebView
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun scanOcclusion(
    detector: OcclusionDetector,
    rootViews: List<View>,
    activity: Activity,
    occludeAllTextFields: Boolean
): List<WebViewRectSnapshot> = withContext(Dispatchers.Main) {

    val webViews = mutableListOf<WebView>()
    rootViews.forEach { rootView ->
        detector.collectWebViews(rootView, webViews)
    }

    // With no WebViews, no script runs and the caller gets an empty list.
    if (webViews.isEmpty()) {
        return@withContext emptyList()
    }

    awaitWebViews(detector, webViews, activity, occludeAllTextFields)


}

private suspend fun awaitWebViews(
    detector: OcclusionDetector,
    webViews: List<WebView>,
    activity: Activity,
    occludeAllTextFields: Boolean
): List<WebViewRectSnapshot> = coroutineScope {

    // Parallel collection
    webViews.map { webView ->
        async {
            // Each async inherits the main dispatcher. The scans therefore interleave on one
            // thread, each yielding while it waits for its JavaScript callback.
            scanWebView(detector, webView, activity, occludeAllTextFields)
        }
    }.awaitAll().filterNotNull()


}

private suspend fun scanWebView(
    detector: OcclusionDetector,
    webView: WebView,
    activity: Activity,
    occludeAllTextFields: Boolean
): WebViewRectSnapshot? = withContext(Dispatchers.Main) {

    webViewOcclusion(webView, detector, activity, occludeAllTextFields)


}
